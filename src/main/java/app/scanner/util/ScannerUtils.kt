/*
 * Gathers unrelated helpers behind one class: its instance methods answer several callback
 * interfaces, such as a cursor-to-list mapper, a TreeSet factory and a failure logger, while the
 * companion holds shared marker objects and static functions. The static functions form groups:
 * coroutine creation, resume and dispatch plumbing; system-property parsing and argument checks;
 * array and collection copying; and image work for document scanning. That image work converts a
 * camera frame or bitmap into an OpenCV Mat, searches the Mat for a four-corner outline, orders
 * the corners and warps the bitmap onto a rectangle. resolveFilePath turns a content or file Uri
 * into a readable path and copies the content into the cache when no path is found. The class has
 * no instance fields, so every instance behaves alike, and the companion's only state is its
 * constants.
 */
package app.scanner.util

import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import androidx.camera.core.ImageProxy
import au.com.telvito.R
import com.google.android.gms.internal.mlkit_vision_text_common.zzf
import com.google.android.gms.internal.mlkit_vision_text_common.zzu
import com.google.android.gms.tasks.OnFailureListener
import com.zynksoftware.documentscanner.ui.scan.InternalScanActivity
import h1.v_2
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/**
 * Implements each listed interface with small methods; because there are no instance fields, the
 * several companion instances differ only by identity.
 */
class ScannerUtils : f0.d_2, v_2, g0.h_2, y0.d_2, o4.i_2, q0.k_2.a_2, OnFailureListener, zzu, e1.a_2 {

    /**
     * Reads every remaining row from the cursor's current position. Column 1 is taken as text,
     * column 2 as an int passed through t0.a_2.b, and column 3 as Base64 text decoded with flags
     * 0; column 0 is never read. The cursor is neither rewound nor closed, so the caller keeps
     * ownership and must position it before the first row.
     */
    override fun apply(o: Any?): Any? {
        val cursor = o as Cursor
        val list = ArrayList<Any?>()
        while (cursor.moveToNext()) {
            val builder = j0.k_2.a()
            builder.b(cursor.getString(1))
            builder.c(t0.a_2.b(cursor.getInt(2)))
            val string = cursor.getString(3)
            // A null column value stays null instead of reaching Base64.decode; malformed Base64
            // makes decode throw IllegalArgumentException, which aborts the whole mapping.
            builder.b = if (string == null) null else Base64.decode(string, 0)
            list.add(builder.a())
        }
        return list
    }

    override fun a(c: f0.c_2) {}

    override fun b(container: y0.u_2): Any? {
        container.a(r1.h_2::class.java)
        return s1.b()
    }

    /**
     * Each call returns a new empty TreeSet with natural ordering, so elements added later must be
     * mutually Comparable or the set throws ClassCastException.
     */
    override fun construct(): Any {
        return TreeSet<Any?>()
    }

    override fun n() {}

    /**
     * Only logs the exception under a fixed tag; the failure is neither rethrown nor reported
     * anywhere else.
     */
    override fun onFailure(e2: Exception) {
        Log.e("OptionalModuleUtils", "Failed to request modules install request", e2)
    }

    override fun y(): Int = 0

    override fun zza(o: Any?): Any? = (o as v1.a_2.b).a()

    companion object {

        // Shared zero-length result that toArrayCopy returns for empty collections; having no
        // slots, it cannot be written to.
        @JvmField
        val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

        // Attribute resource ids in a fixed order; code that reads styled attributes by position
        // through such an array depends on this order.
        @JvmField
        val BEHIND_ATTRS =
            intArrayOf(
                R.attr.behindOffset,
                R.attr.behindScrollScale,
                R.attr.behindWidth,
                R.attr.fadeDegree,
                R.attr.fadeEnabled,
                R.attr.mode,
                R.attr.selectorDrawable,
                R.attr.selectorEnabled,
                R.attr.shadowDrawable,
                R.attr.shadowWidth,
                R.attr.touchModeAbove,
                R.attr.touchModeBehind,
                R.attr.viewAbove,
                R.attr.viewBehind
            )

        // Marker objects: each is a separate n4.p_2 instance, and runSafely compares against
        // COMPLETING_WAITING_CHILDREN with ===, so identity, not the label text, tells them apart.
        @JvmField
        val RESUME_TOKEN: n4.p_2 = n4.p_2("RESUME_TOKEN")

        @JvmField
        val REMOVED_TASK: n4.p_2 = n4.p_2("REMOVED_TASK")

        @JvmField
        val CLOSED_EMPTY: n4.p_2 = n4.p_2("CLOSED_EMPTY")

        @JvmField
        val COMPLETING_ALREADY: n4.p_2 = n4.p_2("COMPLETING_ALREADY")

        @JvmField
        val COMPLETING_WAITING_CHILDREN: n4.p_2 = n4.p_2("COMPLETING_WAITING_CHILDREN")

        @JvmField
        val COMPLETING_RETRY: n4.p_2 = n4.p_2("COMPLETING_RETRY")

        @JvmField
        val TOO_LATE_TO_CANCEL: n4.p_2 = n4.p_2("TOO_LATE_TO_CANCEL")

        @JvmField
        val SEALED: n4.p_2 = n4.p_2("SEALED")

        // Two shared i4.d0_2 instances built with false and true, reused rather than created for
        // each use.
        @JvmField
        val FALSE_STATE: i4.d0_2 = i4.d0_2(false)

        @JvmField
        val TRUE_STATE: i4.d0_2 = i4.d0_2(true)

        // instance and the INSTANCE_ fields are distinct ScannerUtils objects; since the class
        // holds no state, they behave the same.
        @JvmField
        val instance = ScannerUtils()

        @JvmField
        val EMPTY: n4.p_2 = n4.p_2("EMPTY")

        @JvmField
        val OFFER_SUCCESS: n4.p_2 = n4.p_2("OFFER_SUCCESS")

        @JvmField
        val OFFER_FAILED: n4.p_2 = n4.p_2("OFFER_FAILED")

        @JvmField
        val POLL_FAILED: n4.p_2 = n4.p_2("POLL_FAILED")

        @JvmField
        val NULL_VALUE: n4.p_2 = n4.p_2("NULL")

        @JvmField
        val NO_DECISION: n4.p_2 = n4.p_2("NO_DECISION")

        @JvmField
        val UNDEFINED: n4.p_2 = n4.p_2("UNDEFINED")

        @JvmField
        val REUSABLE_CLAIMED: n4.p_2 = n4.p_2("REUSABLE_CLAIMED")

        @JvmField
        val CONDITION_FALSE: n4.p_2 = n4.p_2("CONDITION_FALSE")

        @JvmField
        val INSTANCE_Y = ScannerUtils()

        @JvmField
        val INSTANCE_Z = ScannerUtils()

        @JvmField
        val INSTANCE_A = ScannerUtils()

        @JvmField
        val INSTANCE_B = ScannerUtils()

        @JvmField
        val INSTANCE_C = ScannerUtils()

        // Ordered attribute id list of the same kind as BEHIND_ATTRS, with four entries.
        @JvmField
        val CIRCLE_ATTRS =
            intArrayOf(
                R.attr.civ_border_color,
                R.attr.civ_border_overlay,
                R.attr.civ_border_width,
                R.attr.civ_circle_background_color
            )

        @JvmField
        val INSTANCE_E = ScannerUtils()

        @JvmField
        val INSTANCE_F = ScannerUtils()

        // Prefixes the name: tag("Uploader") gives "TransportRuntime.Uploader". logDebug uses this
        // as its log tag.
        @JvmStatic
        fun tag(name: String): String = "TransportRuntime.$name"

        // Builds a pattern from two style codes in 0..3 joined by a space and fixes Locale.US, so
        // month and weekday names are English on every device. Example: dateStyle 2 with timeStyle
        // 3 gives "MMM d, yyyy h:mm a". A code outside 0..3 throws IllegalArgumentException, and
        // the date style is checked first.
        @JvmStatic
        fun dateFormat(dateStyle: Int, timeStyle: Int): SimpleDateFormat {
            val sb: StringBuilder = StringBuilder()
            val datePattern: String =
                when (dateStyle) {
                    0 -> "EEEE, MMMM d, yyyy"
                    1 -> "MMMM d, yyyy"
                    2 -> "MMM d, yyyy"
                    3 -> "M/d/yy"
                    else -> throw IllegalArgumentException("Unknown DateFormat style: $dateStyle")
                }
            sb.append(datePattern).append(" ")
            val timePattern: String =
                when (timeStyle) {
                    // Time styles 0 and 1 share one pattern, so both include the zone.
                    0, 1 -> "h:mm:ss a z"
                    2 -> "h:mm:ss a"
                    3 -> "h:mm a"
                    else -> throw IllegalArgumentException("Unknown DateFormat style: $timeStyle")
                }

            val pattern: String = sb.append(timePattern).toString()
            return SimpleDateFormat(pattern, Locale.US)
        }

        // Passes a coroutine failure to the CoroutineExceptionHandler in the context when there is
        // one, and otherwise to i4.v_2.a. If the handler itself throws a different throwable, that
        // throwable becomes the cause of a new RuntimeException that carries the original as
        // suppressed, and this wrapper is what reaches i4.v_2.a. If the handler rethrows the same
        // object, the original is passed on unchanged.
        @JvmStatic
        fun handleCoroutineException(context: r3.f_2, exception: Throwable) {
            var error: Throwable = exception
            try {
                val coroutineExceptionHandler: CoroutineExceptionHandler? =
                    context.get(CoroutineExceptionHandler.a_2.b)
                if (coroutineExceptionHandler != null) {
                    coroutineExceptionHandler.handleException(context, error)
                    return
                }
            } catch (handlerError: Throwable) {
                if (error !== handlerError) {
                    val throwable = RuntimeException("Exception while trying to handle coroutine exception", handlerError)
                    addSuppressed(throwable, error)
                    error = throwable
                }
                i4.v_2.a(context, error)
                return
            }
            i4.v_2.a(context, error)
        }

        // Exact, case-sensitive match: "POST" returns true, while "post" and "GET" return false.
        @JvmStatic
        fun requiresBody(method: String): Boolean {
            return method == "POST" || method == "PATCH" || method == "PUT" || method == "DELETE" || method == "MOVE"
        }

        // Merges the scope's context with the dispatcher and picks a start mode from the mask
        // bits. It then creates the coroutine object, starts it according to that mode and returns
        // it whether or not the block has finished.
        @JvmStatic
        fun launch(
            scope: i4.w_2,
            dispatcher: i4.u_2,
            block: z3.p_2<Any?, Any?, Any?>,
            mask: Int
        ): i4.d1_2 {
            var context: r3.f_2 = dispatcher
            // Bit 1 of mask replaces the dispatcher argument with r3.g_2.b before the merge.
            if ((mask and 1) != 0) {
                context = r3.g_2.b
            }
            // Bit 2 selects start 1. Without it, start stays 0 and the call throws
            // NullPointerException before any coroutine object exists, so callers must set that
            // bit.
            val start = if ((mask and 2) != 0) 1 else 0
            var newContext: r3.f_2 = scope.getCoroutineContext().plus(context)
            val defaultDispatcher: i4.i0_2 = i4.b0_2.a
            // When the merged context is not i4.b0_2.a itself and holds nothing under the key
            // r3.e_2.a_2.b, i4.b0_2.a is added to it.
            if (newContext !== defaultDispatcher && newContext.get(r3.e_2.a_2.b) == null) {
                newContext = newContext.plus(defaultDispatcher)
            }
            if (start == 0) {
                throw NullPointerException()
            }
            val coroutine: i4.d1_2 = if (start == 2) {
                i4.x0_2(newContext, block)
            } else {
                i4.d1_2(newContext, true)
            }
            val completion = coroutine as r3.d_2<Any?>
            // The branch is chosen by the value of e.i_2.b(start), not by start directly.
            when (e.i_2.b(start)) {
                0 -> {
                    try {
                        // Creates the continuation around the block, passes it through intercepted
                        // and dispatches a resume with p3.g_2.a. If any step throws, the coroutine
                        // is completed with that failure and the error still propagates to the
                        // caller.
                        dispatchResume(intercepted(createCoroutine(coroutine, completion, block)), p3.g_2.a, null)
                    } catch (error: Throwable) {
                        coroutine.resumeWith(failure(error))
                        throw error
                    }
                }
                1 -> {}
                // Resumes the intercepted continuation directly instead of going through
                // dispatchResume.
                2 -> intercepted(createCoroutine(coroutine, completion, block)).resumeWith(p3.g_2.a)
                3 -> {
                    // Runs the block in the caller's thread until its first suspension.
                    val result: Any? = try {
                        val coroutineContext = coroutine.d
                        // n4.r_2.b installs thread state for the coroutine context and returns the
                        // previous value; the finally block restores that value even when the
                        // block throws.
                        val oldValue = n4.r_2.b(coroutineContext, null)
                        try {
                            block.invoke(coroutine, coroutine)
                        } finally {
                            n4.r_2.a(coroutineContext, oldValue)
                        }
                    } catch (error: Throwable) {
                        // A throw from the block completes the coroutine with the failure and
                        // returns the coroutine; unlike branch 0, the error is not rethrown.
                        coroutine.resumeWith(failure(error))
                        return coroutine
                    }
                    // If the block suspended, completion comes later through its continuation; any
                    // other value completes the coroutine now.
                    if (result !== s3.a_2.COROUTINE_SUSPENDED) {
                        coroutine.resumeWith(result)
                    }
                }
                else -> throw p3.c_2()
            }
            return coroutine
        }

        // Alternates characters, starting with first; first must be as long as second or one
        // character longer. Example: "ace" and "bd" give "abcde", while "ab" and "abc" throw
        // because the difference is -1.
        @JvmStatic
        fun interleave(first: String, second: String): String {
            val difference: Int = first.length - second.length
            if (difference < 0 || difference > 1) {
                throw IllegalArgumentException("Invalid input received")
            } else {
                val sb: StringBuilder = StringBuilder(first.length + second.length)
                for (index: Int in first.indices) {
                    sb.append(first[index])
                    // This check fails only on the final index, when first is one character longer
                    // than second.
                    if (second.length > index) {
                        sb.append(second[index])
                    }
                }

                return sb.toString()
            }
        }

        // Returns the shared q3.j_2.b value for an empty list, an immutable singleton for one
        // element, and otherwise the very same ArrayList. Later changes to the argument therefore
        // show through only when it had two or more elements.
        @JvmStatic
        fun compactList(list: ArrayList<Any?>): List<Any?> {
            var result: List<Any?> = list
            val size: Int = list.size
            if (size != 0) {
                if (size == 1) {
                    result = singletonList(list[0])
                }
            } else {
                result = q3.j_2.b as List<Any?>
            }
            return result
        }

        // An i4.q_2 becomes a failure wrapper of its throwable field a; any other value, including
        // null, passes through unchanged.
        @JvmStatic
        fun unwrapResult(o: Any?): Any? {
            return if (o is i4.q_2) failure(o.a) else o
        }

        // Reads the task's state with j(). If g() finds a throwable in that state, a failure
        // wrapper is made; otherwise the value comes from h(). The delegate is then resumed with
        // it. When undispatched is true, delegate must be an n4.e_2 or the cast throws
        // ClassCastException, and its inner continuation g is resumed on this thread after thread
        // state for element i is installed.
        @JvmStatic
        fun resumeCancellable(task: i4.z_2<*>, delegate: r3.d_2<Any?>, undispatched: Boolean) {
            val takeState: Any? = task.j()
            val exceptionalResult: Throwable? = task.g(takeState)
            val result: Any? = if (exceptionalResult != null) failure(exceptionalResult) else task.h(takeState)
            if (undispatched) {
                val dispatchedContinuation = delegate as n4.e_2<Any?>
                val continuation: r3.d_2<Any?> = dispatchedContinuation.g
                val countOrElement: Any? = dispatchedContinuation.i
                val coroutineContext: r3.f_2 = continuation.getContext()
                val oldValue: Any? = n4.r_2.b(coroutineContext, countOrElement)
                val undispatchedCompletion: i4.i1_2<*>? =
                    if (oldValue !== n4.r_2.a_5) i4.t_2.a(continuation, coroutineContext, oldValue) else null
                try {
                    dispatchedContinuation.g.resumeWith(result)
                } finally {
                    // The previous thread state is restored only when no i4.i1_2 was made or its
                    // P() returns true; otherwise it is not restored here.
                    if (undispatchedCompletion == null || undispatchedCompletion.P()) {
                        n4.r_2.a(coroutineContext, oldValue)
                    }
                }
            } else {
                delegate.resumeWith(result)
            }
        }

        // Resumes delegate with result, directly when delegate is not an n4.e_2. For an n4.e_2,
        // the result is first turned into a state: a success with onCancellation becomes
        // i4.r_2(result, onCancellation), and a failure becomes i4.q_2(false, exception). That
        // state, not the raw result, is what gets stored in h before dispatching or queueing.
        @JvmStatic
        fun dispatchResume(delegate: r3.d_2<Any?>, result: Any?, onCancellation: z3.l_2<Any?, Any?>?) {
            if (delegate is n4.e_2<*>) {
                val dispatchedContinuation = delegate as n4.e_2<Any?>
                val exception: Throwable? = p3.e_2.a(result)
                val state: Any? =
                    if (exception == null) {
                        if (onCancellation != null) i4.r_2(result, onCancellation) else result
                    } else {
                        i4.q_2(false, exception)
                    }

                // If the dispatcher f asks for a dispatch, the state goes into h and e is set to 1
                // before dispatch, so both are set by the time the continuation runs.
                if (dispatchedContinuation.f.isDispatchNeeded(dispatchedContinuation.getContext())) {
                    dispatchedContinuation.h = state
                    dispatchedContinuation.e = 1
                    dispatchedContinuation.f.dispatch(dispatchedContinuation.getContext(), dispatchedContinuation)
                } else {
                    val eventLoop: i4.e0_2 = i4.g1_2.a()
                    // When the event loop's b_3 counter is 2^32 (4294967296) or more, the
                    // continuation is handed to T as a queued task instead of being run in this
                    // call.
                    if (eventLoop.b_3 >= 4294967296L) {
                        dispatchedContinuation.h = state
                        dispatchedContinuation.e = 1
                        eventLoop.T(dispatchedContinuation)
                    } else {
                        // Otherwise the continuation runs right here, between U(true) and the S()
                        // calls that follow on every exit path.
                        eventLoop.U(true)
                        try {
                            var isHandled = false
                            val job: i4.q0_2? = dispatchedContinuation.getContext().get(i4.q0_2.b.b)
                            // If the context has a job and its c() returns false, the continuation
                            // gets the CancellationException from job.s() instead of the result,
                            // after b(state, exception) is called.
                            if (job != null && !job.c()) {
                                val cancellationException: CancellationException = job.s()
                                dispatchedContinuation.b(state, cancellationException)
                                dispatchedContinuation.resumeWith(failure(cancellationException))
                                isHandled = true
                            }
                            if (!isHandled) {
                                val continuation: r3.d_2<Any?> = dispatchedContinuation.g
                                val countOrElement: Any? = dispatchedContinuation.i
                                val coroutineContext: r3.f_2 = continuation.getContext()
                                val oldValue: Any? = n4.r_2.b(coroutineContext, countOrElement)
                                val undispatchedCompletion: i4.i1_2<*>? =
                                    if (oldValue !== n4.r_2.a_5) i4.t_2.a(continuation, coroutineContext, oldValue) else null
                                try {
                                    // The inner continuation receives the raw result, with thread
                                    // state for element i installed around it the same way as in
                                    // resumeCancellable.
                                    dispatchedContinuation.g.resumeWith(result)
                                } finally {
                                    if (undispatchedCompletion == null || undispatchedCompletion.P()) {
                                        n4.r_2.a(coroutineContext, oldValue)
                                    }
                                }
                            }
                            // V() is called until it returns false, so work queued during the
                            // resume also runs before this call returns.
                            while (eventLoop.V()) {
                            }
                        } catch (error: Throwable) {
                            // A throw from any step above goes to i(error, null). Only if that
                            // call also throws is the error rethrown, and S() is still called
                            // first.
                            try {
                                dispatchedContinuation.i(error, null)
                            } catch (fatal: Throwable) {
                                eventLoop.S()
                                throw fatal
                            }
                        }
                        eventLoop.S()
                    }
                }
            } else {
                delegate.resumeWith(result)
            }
        }

        // Returns a new bitmap turned 90 degrees clockwise, with filtering. Width and height swap,
        // so 400x300 becomes 300x400. The input bitmap is left as is and not recycled.
        @JvmStatic
        fun rotate90(bitmap: Bitmap): Bitmap {
            val matrix: Matrix = Matrix()
            matrix.postRotate(90.0f)
            val createBitmap: Bitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
            return createBitmap
        }

        // Keeps the elements for which predicate.a is true, in their original order, in a new list
        // presized to the input size.
        @JvmStatic
        fun filterList(list: List<Any?>, predicate: b5.b): ArrayList<Any?> {
            val arrayList: ArrayList<Any?> = ArrayList(list.size)
            for (element in list) {
                if (predicate.a(element)) {
                    arrayList.add(element)
                }
            }

            return arrayList
        }

        // Returns the SHA-1 digest of the UTF-8 bytes of s as 40 lowercase hex characters, or an
        // empty string when j2.c_2.a(s) is false.
        @JvmStatic
        fun sha1Hex(s: String): String {
            if (j2.c_2.a(s)) {
                var bArr = ByteArray(0)
                if (j2.c_2.a("SHA-1") && j2.c_2.a(s)) {
                    try {
                        val messageDigest: MessageDigest = MessageDigest.getInstance("SHA-1")
                        messageDigest.update(s.toByteArray())
                        bArr = messageDigest.digest()
                    } catch (unused: NoSuchAlgorithmException) {
                    }
                }

                val sb: StringBuilder = StringBuilder(2 * bArr.size)
                for (b1 in bArr) {
                    // Masking with 0xff keeps negative bytes at two digits, so byte -1 prints as
                    // "ff" instead of a sign-extended value.
                    sb.append(String.format(Locale.US, "%02x", b1.toInt() and 0xff))
                }

                return sb.toString()
            } else {
                return ""
            }
        }

        // Appends a z2.e_2 built from maxFileSize and two tens to compression.a; constraints
        // accumulate in call order, and earlier ones are not replaced.
        @JvmStatic
        fun addSize(compression: z2.a_2, maxFileSize: Long) {
            val constraint = z2.e_2(maxFileSize, 10, 10)
            compression.a.add(constraint)
        }

        // Puts the smallest and largest point under comparator l.a_2(3) into slots 0 and 2, and
        // the smallest and largest under k2.a_2() into slots 1 and 3. One point can fill two slots
        // when it is extreme for both comparators, and an empty array makes Collections.min throw
        // NoSuchElementException.
        @JvmStatic
        fun sortCorners(points: Array<e5.d_2?>): Array<e5.d_2> {
            val arrayList = ArrayList<Any?>(q3.b.k0(points))
            val corners: Array<e5.d_2?> = arrayOf(null, null, null, null)
            val firstOrder = l.a_2(3)
            val secondOrder = k2.a_2()
            corners[0] = Collections.min(arrayList, firstOrder) as e5.d_2
            corners[2] = Collections.max(arrayList, firstOrder) as e5.d_2
            corners[1] = Collections.min(arrayList, secondOrder) as e5.d_2
            corners[3] = Collections.max(arrayList, secondOrder) as e5.d_2
            val sorted: MutableList<e5.d_2> = ArrayList(4)
            for (index: Int in 0..3) {
                // Every slot was assigned above, so the non-null assertion holds.
                val corner: e5.d_2 = corners[index]!!
                sorted.add(corner)
            }

            return sorted.toTypedArray()
        }

        // Runs block with receiver and coroutine and turns the outcome into a return value. A
        // throw becomes i4.q_2(false, throwable), a suspension returns the suspension marker, and
        // any other value is passed to coroutine.B to get a state.
        @JvmStatic
        fun runSafely(coroutine: n4.n_2<*>, receiver: n4.n_2<*>, block: z3.p_2<Any?, Any?, Any?>?): Any? {
            val result: Any? = try {
                if (block == null) {
                    throw NullPointerException("null cannot be cast to non-null type (R, kotlin.coroutines.Continuation<T>) -> kotlin.Any?")
                }
                block.invoke(receiver, coroutine)
            } catch (throwable: Throwable) {
                i4.q_2(false, throwable)
            }

            var finalResult: Any? = s3.a_2.COROUTINE_SUSPENDED
            if (result !== s3.a_2.COROUTINE_SUSPENDED) {
                val state: Any? = coroutine.B(result)
                // COMPLETING_WAITING_CHILDREN from B also yields the suspension marker. An i4.q_2
                // state rethrows its throwable, an i4.n0_2 is unwrapped to its field a, and other
                // states are returned as they are.
                if (state !== COMPLETING_WAITING_CHILDREN) {
                    if (state is i4.q_2) {
                        throw state.a
                    }
                    val incomplete: i4.n0_2? = state as? i4.n0_2
                    finalResult = if (incomplete != null) incomplete.a else state
                }
            }
            return finalResult
        }

        // Returns defaultValue when the system property is absent, or unreadable because of a
        // SecurityException. A present value must be a decimal long within minValue..maxValue
        // inclusive; otherwise IllegalStateException is thrown naming the property, and this
        // includes an empty string.
        @JvmStatic
        fun parseLongProperty(defaultValue: Long, minValue: Long, maxValue: Long, name: String): Long {
            val systemProp: String? = try {
                System.getProperty(name)
            } catch (e2: SecurityException) {
                null
            }

            if (systemProp != null) {
                checkRadix()
                // Decimal parsing that yields null on malformed or overflowing input.
                val parsed: Long? = run {
                    val length = systemProp.length
                    if (length == 0) {
                        return@run null
                    }
                    val firstChar = systemProp[0]
                    // Digits are accumulated as a negative number against a negative limit.
                    // -9223372036854775808 therefore still parses, while the positive limit is
                    // -Long.MAX_VALUE, so 9223372036854775808 fails.
                    var limit = -9223372036854775807L
                    val isNegative: Boolean
                    val start: Int
                    // A leading character below '0' must be '-' or '+' followed by at least one
                    // digit; "-" alone or "*5" give null.
                    if (firstChar < '0') {
                        if (length == 1) {
                            return@run null
                        }
                        start = 1
                        if (firstChar == '-') {
                            isNegative = true
                            limit = Long.MIN_VALUE
                        } else if (firstChar == '+') {
                            isNegative = false
                        } else {
                            return@run null
                        }
                    } else {
                        start = 0
                        isNegative = false
                    }
                    val limitForMaxRadix = -256204778801521550L
                    var limitBeforeMul = limitForMaxRadix
                    var value = 0L
                    for (index in start until length) {
                        // Character.digit also accepts non-ASCII decimal digits. It returns -1 for
                        // letters, spaces and any other character, which marks the value as
                        // unrecognized.
                        val digit = Character.digit(systemProp[index], 10)
                        if (digit < 0) {
                            return@run null
                        }
                        // The cheap bound is checked first. Only when value falls below it is the
                        // exact bound limit / 10 computed, and falling below that bound means the
                        // next multiplication would overflow.
                        if (value < limitBeforeMul) {
                            if (limitBeforeMul != limitForMaxRadix) {
                                return@run null
                            }
                            limitBeforeMul = limit / 10
                            if (value < limitBeforeMul) {
                                return@run null
                            }
                        }
                        value *= 10
                        // Checks before subtracting that the digit cannot push value past limit.
                        // Worked example for "+42": -4, then -40 - 2 = -42, which is negated to
                        // 42.
                        if (value < limit + digit) {
                            return@run null
                        }
                        value -= digit
                    }
                    if (isNegative) value else -value
                }
                if (parsed == null) {
                    throw IllegalStateException(
                        "System property '$name' has unrecognized value '$systemProp'"
                    )
                }
                val value: Long = parsed
                // Both bounds are inclusive: with 1..10, both 1 and 10 are accepted and 11 throws.
                if (value in minValue..maxValue) {
                    return value
                } else {
                    throw IllegalStateException(
                        "System property '$name' should be in range $minValue..$maxValue, but is '$value'"
                    )
                }
            }

            return defaultValue
        }

        // Bit 4 of mask replaces minValue with 1, and bit 8 replaces maxValue with Int.MAX_VALUE.
        // Every bound and the default come from Int values, so the final toInt cannot truncate.
        @JvmStatic
        fun parseIntProperty(name: String, defaultValue: Int, minValue: Int, maxValue: Int, mask: Int): Int {
            val min: Long = if ((mask and 4) != 0) 1 else minValue.toLong()
            val max: Long = if ((mask and 8) != 0) Int.MAX_VALUE.toLong() else maxValue.toLong()
            return parseLongProperty(
                defaultValue.toLong(),
                min,
                max,
                name
            ).toInt()
        }

        // Rethrows VirtualMachineError (such as OutOfMemoryError), ThreadDeath and LinkageError;
        // any other throwable returns normally and leaves the decision to the caller.
        @JvmStatic
        fun rethrowFatal(error: Throwable) {
            if (error is VirtualMachineError) {
                throw error
            }
            if (error is ThreadDeath) {
                throw error
            }
            if (error is LinkageError) {
                throw error
            }
        }

        // Copies the collection into a new array without trusting size: the array grows if the
        // iterator yields more elements and is trimmed if it yields fewer. An empty collection, or
        // one whose iterator is empty from the start, gets the shared EMPTY_ARRAY.
        @JvmStatic
        fun toArrayCopy(collection: Collection<*>): Array<Any?> {
            val size: Int = collection.size
            if (size != 0) {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    var result: Array<Any?> = arrayOfNulls(size)
                    var index = 0
                    while (true) {
                        val next = index + 1
                        result[index] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            // Grows by about half: with 10 filled slots, the new length is (31
                            // ushr 1) = 15. If the multiplication overflows, the length is capped
                            // at 2147483645, and a length already at that cap throws
                            // OutOfMemoryError.
                            var newSize: Int = (next * 3 + 1) ushr 1
                            if (newSize <= next) {
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                                newSize = 2147483645
                            }
                            result = result.copyOf(newSize)
                        } else if (!iterator.hasNext()) {
                            return result.copyOf(next)
                        }
                        index = next
                    }
                }
            }
            return EMPTY_ARRAY
        }

        // Follows the Collection.toArray(array) contract: the given array is reused when it is
        // large enough, and otherwise a new one of the same component type is created. When the
        // elements fill the given array only partly, the slot after the last element is set to
        // null, and an empty collection nulls slot 0 of a non-empty array. Example: two elements
        // in a length-4 array fill slots 0 and 1, null slot 2 and leave slot 3 untouched.
        @JvmStatic
        fun toTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
            val size: Int = collection.size
            if (size == 0) {
                if (array.size > 0) {
                    array[0] = null
                }
            } else {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    var result: Array<Any?> = if (size <= array.size) {
                        array
                    } else {
                        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
                    }
                    var index = 0
                    while (true) {
                        val next = index + 1
                        result[index] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            var newSize: Int = (next * 3 + 1) ushr 1
                            if (newSize <= next) {
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                                newSize = 2147483645
                            }
                            result = result.copyOf(newSize)
                        } else if (!iterator.hasNext()) {
                            // next is below the array length here, so writing the null marker
                            // stays in bounds.
                            if (result === array) {
                                array[next] = null
                                return array
                            }
                            return result.copyOf(next)
                        }
                        index = next
                    }
                }
                if (array.size > 0) {
                    array[0] = null
                }
            }
            return array
        }

        // An n4.e_2 uses its own toString. Other continuations get their toString plus '@' and the
        // hex identity hash; if that toString throws, the class name replaces it, so this method
        // does not throw from a failing toString.
        @JvmStatic
        fun toStringSafe(continuation: r3.d_2<*>): String {
            return if (continuation is n4.e_2<*>) {
                continuation.toString()
            } else {
                val result: Any? = try {
                    continuation.toString() + "@" + hexIdentityHash(continuation)
                } catch (error: Throwable) {
                    failure(error)
                }
                (if (p3.e_2.a(result) != null) continuation.javaClass.name + "@" + hexIdentityHash(continuation) else result) as String
            }
        }

        // Converts the bitmap to a mutable ARGB_8888 copy first, so the source bitmap keeps its
        // configuration and content. It then passes the copy to Utils.a together with a Mat built
        // from the height, the width and e5.e_2(4.0).
        @JvmStatic
        fun toMat(bitmap: Bitmap): Mat {
            val mat: Mat
            mat = Mat(bitmap.getHeight(), bitmap.getWidth(), e5.e_2(4.0))
            Utils.a(
                bitmap.copy(
                    Bitmap.Config.ARGB_8888,
                    true
                ), mat
            )
            return mat
        }

        // Runs onUndelivered for element and returns the exception to report. That is the given
        // exception unchanged, possibly null, when the handler succeeds. When the handler throws
        // and there is no earlier exception, or the earlier one's cause is that same throwable, a
        // new p3.c_2 naming the element is returned. Otherwise the new throwable is added as
        // suppressed to the existing exception, which is returned.
        @JvmStatic
        fun callUndeliveredHandler(onUndelivered: z3.l_2<Any?, Any?>, element: Any?, exception: p3.c_2?): p3.c_2? {
            try {
                onUndelivered.invoke(element)
            } catch (e2: Throwable) {
                if (exception == null || exception.cause === e2) {
                    return p3.c_2("Exception in undelivered element handler for $element", e2)
                }
                addSuppressed(exception, e2)
            }

            return exception
        }

        // Runs block in the caller's context merged with context, choosing one of three paths by
        // how the merged context differs from the caller's. A job in the merged context whose c()
        // returns false makes the call throw job.s() before the block runs.
        @JvmStatic
        fun withContextUndispatched(
            context: r3.f_2,
            block: z3.p_2<Any?, Any?, Any?>,
            continuation: r3.d_2<Any?>
        ): Any? {
            val coroutineContext: r3.f_2 = continuation.getContext()
            val plus: r3.f_2 = coroutineContext.plus(context)
            val job: i4.q0_2? = plus.get(i4.q0_2.b.b)
            if (job != null && !job.c()) {
                throw job.s()
            }
            val finalResult: Any?
            if (plus === coroutineContext) {
                val scopeCoroutine = n4.n_2<Any?>(continuation, plus)
                finalResult = runSafely(scopeCoroutine, scopeCoroutine, block)
            } else {
                val interceptorKey = r3.e_2.a_2.b
                // When the element under r3.e_2.a_2.b is the same (compared with ==), the block
                // still runs on this thread, in an i4.i1_2, with thread state for the new context
                // installed and then restored in the finally block.
                if (plus.get(interceptorKey) == coroutineContext.get(interceptorKey)) {
                    val undispatchedCoroutine = i4.i1_2<Any?>(continuation, plus)
                    val oldValue: Any? = n4.r_2.b(plus, null)
                    finalResult = try {
                        runSafely(undispatchedCoroutine, undispatchedCoroutine, block)
                    } finally {
                        n4.r_2.a(plus, oldValue)
                    }
                } else {
                    // When that element differs, the block is started through dispatchResume in an
                    // i4.y_2, and the result comes from its P().
                    val dispatchedCoroutine = i4.y_2<Any?>(continuation, plus)
                    try {
                        dispatchResume(
                            intercepted(createCoroutine(dispatchedCoroutine, dispatchedCoroutine as r3.d_2<Any?>, block)),
                            p3.g_2.a,
                            null
                        )
                    } catch (throwable: Throwable) {
                        dispatchedCoroutine.resumeWith(failure(throwable))
                        throw throwable
                    }
                    finalResult = dispatchedCoroutine.P()
                }
            }

            return finalResult
        }

        // Maps each of the nine primitive class objects, void included, to its wrapper; any other
        // class is returned as is. Example: Integer.TYPE gives Integer::class.java, and
        // String::class.java gives itself.
        @JvmStatic
        fun wrapperClass(c: Class<*>): Class<*> {
            return if (c === Integer.TYPE) Integer::class.java else (if (c === java.lang.Float.TYPE) java.lang.Float::class.java else (if (c === java.lang.Byte.TYPE) java.lang.Byte::class.java else (if (c === java.lang.Double.TYPE) java.lang.Double::class.java else (if (c === java.lang.Long.TYPE) java.lang.Long::class.java else (if (c === Character.TYPE) Character::class.java else (if (c === java.lang.Boolean.TYPE) java.lang.Boolean::class.java else (if (c === java.lang.Short.TYPE) java.lang.Short::class.java else if (c === Void.TYPE) Void::class.java else c)))))))
        }

        // Converts a camera frame into a Mat only when the frame format is 35 and the frame has
        // three planes; any other frame returns an empty Mat. The second path reads the plane
        // buffers with relative gets, which advance their positions.
        @JvmStatic
        fun imageProxyToMat(proxy: ImageProxy): Mat {
            val mat: Mat = Mat()

            if (proxy.getFormat() == 35 && proxy.getPlanes().size == 3) {
                // With a chroma pixel stride of 2, the Y, U and V buffers are wrapped as Mats,
                // with chroma at half width and half height. The sign of vMat.d() minus uMat.d()
                // decides whether uMat with code 94 or vMat with code 96 goes to Imgproc.h.
                if (proxy.getPlanes()[1].getPixelStride() == 2) {
                    val yBuffer: ByteBuffer = proxy.getPlanes()[0].getBuffer()
                    val uBuffer: ByteBuffer = proxy.getPlanes()[1].getBuffer()
                    val vBuffer: ByteBuffer = proxy.getPlanes()[2].getBuffer()
                    val yMat: Mat = Mat(proxy.getHeight(), proxy.getWidth(), e5.a_2.a, yBuffer)
                    val uMat: Mat = Mat(
                        proxy.getHeight() / 2,
                        proxy.getWidth() / 2,
                        e5.a_2.b,
                        uBuffer
                    )
                    val vMat: Mat = Mat(
                        proxy.getHeight() / 2,
                        proxy.getWidth() / 2,
                        e5.a_2.b,
                        vBuffer
                    )
                    if (vMat.d() - uMat.d() > 0L) {
                        Imgproc.h(yMat, uMat, mat, 94)
                    } else {
                        Imgproc.h(yMat, vMat, mat, 96)
                    }
                } else {

                    // Any other stride builds one planar buffer of height * 1.5 rows: Y first,
                    // then all U rows, then all V rows. Example: a 640x480 frame gives 307200 Y
                    // bytes plus two chroma blocks of 320*240 = 76800 bytes, 460800 bytes in all,
                    // which matches the 720x640 Mat made below.
                    val height: Int = proxy.getHeight() + proxy.getHeight() / 2
                    val width: Int = proxy.getWidth()
                    val bytes = ByteArray(height * width)
                    val yBuffer = proxy.getPlanes()[0].getBuffer()
                    val uBuffer = proxy.getPlanes()[1].getBuffer()
                    val vBuffer = proxy.getPlanes()[2].getBuffer()
                    yBuffer.get(bytes, 0, proxy.getHeight() * proxy.getWidth())
                    // Extra bytes at the end of each chroma row. Zero means the rows are packed,
                    // so each plane can be copied with a single get.
                    val rowPadding = proxy.getPlanes()[1].getRowStride() - (proxy.getWidth() / 2)
                    var offset = proxy.getHeight() * proxy.getWidth()
                    if (rowPadding == 0) {
                        val planeSize = (proxy.getHeight() * proxy.getWidth()) / 4
                        uBuffer.get(bytes, offset, planeSize)
                        vBuffer.get(bytes, offset + planeSize, planeSize)
                    } else {
                        for (row in 0 until proxy.getHeight() / 2) {
                            uBuffer.get(bytes, offset, proxy.getWidth() / 2)
                            offset += proxy.getWidth() / 2
                            // Padding is skipped after every chroma row except the last, so a
                            // plane whose last row has no trailing padding is never skipped past
                            // its end.
                            if (row < proxy.getHeight() / 2 - 1) {
                                uBuffer.position(uBuffer.position() + rowPadding)
                            }
                        }
                        for (row in 0 until proxy.getHeight() / 2) {
                            vBuffer.get(bytes, offset, proxy.getWidth() / 2)
                            offset += proxy.getWidth() / 2
                            if (row < proxy.getHeight() / 2 - 1) {
                                vBuffer.position(vBuffer.position() + rowPadding)
                            }
                        }
                    }
                    val yuvMat = Mat(
                        proxy.getHeight() + (proxy.getHeight() / 2),
                        proxy.getWidth(), e5.a_2.a
                    )
                    yuvMat.h(bytes)
                    Imgproc.g(yuvMat, mat)
                }
            }
            return mat
        }

        // Throws IllegalArgumentException when 10 exceeds field d of e4.d_2(2, 36);
        // parseLongProperty calls this before its decimal parse.
        @JvmStatic
        fun checkRadix() {
            if (10 > e4.d_2(2, 36).d) {
                throw IllegalArgumentException("radix 10 was not in valid range " + e4.d_2(2, 36))
            }
        }

        // Returns the smallest rectangle whose edges pass through the extreme points, with right
        // and bottom set to the largest x and y themselves. Example: (3,7) and (10,2) give Rect(3,
        // 2, 10, 7). An empty list gives left and top of Int.MAX_VALUE and right and bottom of
        // Int.MIN_VALUE.
        @JvmStatic
        fun boundingRect(list: List<Point>): Rect {
            var right = Int.MIN_VALUE
            var bottom = Int.MIN_VALUE
            var left = Int.MAX_VALUE
            var top = Int.MAX_VALUE
            for (point in list) {
                left = Math.min(left, point.x)
                right = Math.max(right, point.x)
                top = Math.min(top, point.y)
                bottom = Math.max(bottom, point.y)
            }
            return Rect(left, top, right, bottom)
        }

        // Returns the _data column of the first row the query yields. It returns null when nothing
        // matches, when the uri is null (the throw from !! is caught), or when the query throws
        // any Exception. Throwables that are not Exceptions close the cursor and propagate; on
        // every other path the cursor is closed once after the try.
        @JvmStatic
        fun getDataColumn(
            activity: InternalScanActivity,
            uri: Uri?,
            selection: String?,
            selectionArgs: Array<String>?
        ): String? {
            val projection = arrayOf("_data")
            var cursor: Cursor? = null
            var string: String? = null
            try {
                val contentResolver = activity.contentResolver
                cursor = contentResolver.query(uri!!, projection, selection, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst()) {
                    string = cursor.getString(cursor.getColumnIndexOrThrow("_data"))
                }
            } catch (e: Exception) {
            } catch (e: Throwable) {
                cursor?.close()
                throw e
            }
            cursor?.close()
            return string
        }

        // Closes the resource the way a use block does: with no earlier failure, an exception from
        // close propagates; with one, the close exception is added to cause as suppressed and
        // nothing new is thrown.
        @JvmStatic
        fun closeFinally(closeable: Closeable, cause: Throwable?) {
            if (cause == null) {
                closeable.close()
            } else {
                try {
                    closeable.close()
                } catch (th2: Throwable) {
                    addSuppressed(cause, th2)
                }
            }
        }

        // Euclidean distance, with a and b as the coordinates; (0,0) to (3,4) gives 5.0.
        @JvmStatic
        fun distance(from: e5.d_2, to: e5.d_2): Double {
            val dx: Double = to.a - from.a
            val dy: Double = to.b - from.b
            return Math.sqrt((dy * dy + dx * dx))
        }

        // Returns, with a leading dot, the path text after the dot position that h4.l_2.r0
        // reports. The result is ".jpg" when there is no path, when r0 gives -1, when that text is
        // empty, or when any step throws. resolveFilePath uses this to name the cached copy.
        @JvmStatic
        fun getExtension(uri: Uri): String {
            var str: String?
            str = try {
                val path = uri.path
                if (path != null && h4.l_2.r0(path, ".", 6) != -1) path.substring(
                    h4.l_2.r0(path, ".", 6) + 1
                ) else null
            } catch (e: Exception) {
                null
            }
            if (str == null || str.isEmpty()) {
                str = "jpg"
            }
            return ".$str"
        }

        // Builds four corners from a start point (zza, zzb), an angle zze in degrees, a side zzc
        // along that angle and a side zzd perpendicular to it. Example: start (10,20), angle 0,
        // zzc 100 and zzd 50 give (10,20), (110,20), (110,70) and (10,70). toInt truncates
        // coordinates toward zero at each step, and the fourth corner completes the parallelogram
        // from the other three.
        @JvmStatic
        fun rotatedCorners(zzf1: zzf): List<Point> {
            val pointArr = arrayOfNulls<Point>(4)
            val sin = Math.sin(Math.toRadians(zzf1.zze.toDouble()))
            val cos = Math.cos(Math.toRadians(zzf1.zze.toDouble()))
            pointArr[0] = Point(zzf1.zza, zzf1.zzb)
            val length = zzf1.zzc.toDouble()
            pointArr[1] = Point(
                (length * cos + zzf1.zza).toInt(),
                (length * sin + zzf1.zzb).toInt()
            )
            val depth = zzf1.zzd
            pointArr[2] = Point(
                (pointArr[1]!!.x - depth * sin).toInt(),
                (depth * cos + pointArr[1]!!.y).toInt()
            )
            pointArr[3] = Point(
                pointArr[2]!!.x - pointArr[1]!!.x + pointArr[0]!!.x,
                pointArr[2]!!.y - pointArr[1]!!.y + pointArr[0]!!.y
            )

            // Arrays.asList returns a fixed-size list over the array, so callers cannot add or
            // remove corners.
            return Arrays.asList(*pointArr) as List<Point>
        }

        // Converts the Java class of an a4.c_2 to its wrapper when it is primitive, matching by
        // the primitive's name; non-primitive classes come back unchanged. An argument that is not
        // an a4.c_2 fails the cast.
        @JvmStatic
        fun javaClass(kClass: f4.c_2<*>): Class<*> {
            val jClass: Class<*> = (kClass as a4.c_2).a()
            if (!jClass.isPrimitive()) {
                return jClass
            }
            return when (jClass.getName()) {
                "double" -> java.lang.Double::class.java
                "int" -> Integer::class.java
                "byte" -> java.lang.Byte::class.java
                "char" -> Character::class.java
                "long" -> java.lang.Long::class.java
                "void" -> Void::class.java
                "boolean" -> java.lang.Boolean::class.java
                "float" -> java.lang.Float::class.java
                "short" -> java.lang.Short::class.java
                else -> jClass
            }
        }

        // Tries to find a filesystem path for uri, first by provider authority and then by scheme.
        // When every lookup gives null, it copies the content into the activity's cache directory
        // and returns that copy's path, or null if the copy fails. Errors other than IOException
        // during the copy, and failures in the lookups that are not caught, reach the caller.
        @JvmStatic
        fun resolveFilePath(context: InternalScanActivity, uri: Uri): String? {
            var hasInput = true
            var copied = false
            var fileOutputStream: FileOutputStream? = null
            var inputStream: InputStream? = null
            var path: String?
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // External storage documents: the part before the first ':' chooses the root, so
                // "primary:DCIM/a.jpg" becomes the external storage directory plus "/DCIM/a.jpg".
                if ("com.android.externalstorage.documents" == uri.authority) {
                    val documentId = DocumentsContract.getDocumentId(uri)
                    // Split on ':' and drop trailing empty parts.
                    val parts = h4.c_2().a(documentId) as List<String>
                    var trimmed: Collection<String> = q3.j_2.b as Collection<String>
                    if (!parts.isEmpty()) {
                        // Walks back from the end to the last non-empty part and keeps the parts
                        // up to it; when every part is empty, trimmed keeps the shared q3.j_2.b
                        // value.
                        val iterator = parts.listIterator(parts.size)
                        while (iterator.hasPrevious()) {
                            if (iterator.previous().length != 0) {
                                trimmed = q3.h_2.m0(parts, iterator.nextIndex() + 1) as Collection<String>
                                break
                            }
                        }
                    }
                    val split: Array<String> = trimmed.toTypedArray()

                    if ("primary".equals(split[0], ignoreCase = true)) {
                        path = if (split.size > 1) {
                            Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                        } else {
                            Environment.getExternalStorageDirectory().toString() + "/"
                        }
                    } else {
                        // Other volumes: "1A2B-3C4D:Pictures/a.jpg" becomes
                        // "storage/1A2B-3C4D/Pictures/a.jpg", a path without a leading slash. If
                        // no file exists there, "/storage/sdcard/" plus the part after the colon
                        // is used instead.
                        var documentPath = documentId
                        var colon = h4.l_2.n0(documentId, ":", 0, false)
                        if (colon >= 0) {
                            // Replace every ':' with '/'.
                            val capacity = documentId.length - 1 + 1
                            if (capacity < 0) {
                                throw OutOfMemoryError()
                            }
                            val builder = StringBuilder(capacity)
                            var start = 0
                            do {
                                builder.append(documentId, start, colon).append("/")
                                start = colon + 1
                                if (colon >= documentId.length) {
                                    break
                                }
                                colon = h4.l_2.n0(documentId, ":", start, false)
                            } while (colon > 0)
                            documentPath = builder.append(documentId, start, documentId.length).toString()
                        }
                        path = "storage/$documentPath"
                        if (!File(path).exists()) {
                            path = "/storage/sdcard/" + split[1]
                        }
                    }
                } else if ("com.android.providers.downloads.documents" == uri.authority) {
                    // Downloads documents: a display name gives a path in the public Download
                    // directory. Otherwise the document id is parsed as a long for the public
                    // downloads content uri, and a non-numeric id throws NumberFormatException out
                    // of this method.
                    val strArr: Array<String> = arrayOf("_display_name")
                    var cursor: Cursor? = null
                    var displayName: String? = null
                    try {
                        cursor = context.contentResolver.query(uri, strArr, null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            displayName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"))
                        }
                    } catch (e: Throwable) {
                        cursor?.close()
                        throw e
                    }
                    cursor?.close()

                    path = if (displayName != null) {
                        Environment.getExternalStorageDirectory().toString() + "/Download/" + displayName
                    } else {
                        val documentId = DocumentsContract.getDocumentId(uri)
                        getDataColumn(
                            context,
                            ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"),
                                documentId.toLong()
                            ),
                            null,
                            null
                        )
                    }
                } else if ("com.android.providers.media.documents" == uri.authority) {
                    val documentId = DocumentsContract.getDocumentId(uri)
                    val parts = h4.c_2().a(documentId) as List<String>
                    var trimmed: Collection<String> = q3.j_2.b as Collection<String>
                    if (!parts.isEmpty()) {
                        val iterator = parts.listIterator(parts.size)
                        while (iterator.hasPrevious()) {
                            if (iterator.previous().length != 0) {
                                trimmed = q3.h_2.m0(parts, iterator.nextIndex() + 1) as Collection<String>
                                break
                            }
                        }
                    }
                    val split: Array<String> = trimmed.toTypedArray()
                    // Media documents: the type before ':' picks the images, video or audio table,
                    // and the part after it is the _id, so "image:1234" queries the images table
                    // for _id 1234. Any other type leaves contentUri null, which getDataColumn
                    // turns into null.
                    val type = split[0]
                    val contentUri: Uri? = if ("image" == type) {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if ("video" == type) {
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else if ("audio" == type) {
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    } else {
                        null
                    }
                    path = getDataColumn(
                        context,
                        contentUri,
                        "_id=?",
                        arrayOf(split[1])
                    )
                } else {
                    path = null
                }
            } else {
                // uri.scheme must be set; a Uri without a scheme throws NullPointerException here.
                val scheme = uri.scheme!!
                if ("content".equals(scheme, ignoreCase = true)) {
                    // This one authority is answered with the last path segment and no query;
                    // every other content uri asks for the _data column.
                    path = if ("com.google.android.apps.photos.content" == uri.authority) {
                        uri.lastPathSegment
                    } else {
                        getDataColumn(context, uri, null, null)
                    }
                } else {
                    val scheme1 = uri.scheme!!
                    // Only the file scheme yields uri.path here; any other scheme gives null and
                    // falls through to the copy.
                    path = if ("file".equals(scheme1, ignoreCase = true)) uri.path else null
                }
            }
            if (path == null) {
                // Copy the content into the cache directory and use that file.
                var file: File? = null
                var failed = false
                try {
                    val extension = getExtension(uri)
                    inputStream = context.contentResolver.openInputStream(uri)
                    val cacheDir = context.cacheDir
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs()
                    }
                    // The cache file name depends only on the extension, so each call with the
                    // same extension overwrites and replaces the file an earlier call returned.
                    file = File(cacheDir, "remotePicture$extension")
                    file.createNewFile()
                    fileOutputStream = FileOutputStream(file)
                    val input = inputStream
                    if (input != null) {
                        copyStream(input, fileOutputStream, 4096)
                    } else {
                        // When openInputStream returned null, the empty file stays, but hasInput
                        // being false keeps the method from returning its path.
                        hasInput = false
                    }
                } catch (e2: IOException) {
                    // An IOException closes both streams quietly and leads to a null result; other
                    // throwables close them and propagate.
                    failed = true
                    try {
                        inputStream?.close()
                    } catch (ignored: IOException) {
                    }
                    try {
                        fileOutputStream?.close()
                    } catch (ignored: IOException) {
                    }
                } catch (e2: Throwable) {
                    try {
                        inputStream?.close()
                    } catch (ignored: IOException) {
                    }
                    try {
                        fileOutputStream?.close()
                    } catch (ignored: IOException) {
                    }
                    throw e2
                }
                if (!failed) {
                    try {
                        inputStream?.close()
                    } catch (ignored: IOException) {
                    }
                    try {
                        fileOutputStream?.close()
                        // The copy counts as usable only when the output stream closed
                        // successfully and there was input.
                        copied = hasInput
                    } catch (ignored: IOException) {
                    }
                }
                var result: String? = null
                if (copied) {
                    result = file!!.path
                }
                path = result
            }
            return path
        }

        // Crops and straightens the quadrilateral given by four points into an upright rectangular
        // bitmap. The points may arrive in any order: they are split by the mean y into two upper
        // points (y below the mean) and two lower ones, each pair is ordered by a, and they are
        // rebuilt as top-left, top-right, bottom-right, bottom-left. Exactly two points must have
        // y below the mean; otherwise the pair indexing throws IndexOutOfBoundsException.
        @JvmStatic
        fun warpPerspective(
            bitmap: Bitmap,
            x1: Float,
            y1: Float,
            x2: Float,
            y2: Float,
            x3: Float,
            y3: Float,
            x4: Float,
            y4: Float
        ): Bitmap {
            val contour = e5.b()
            contour.q(
                e5.d_2(x1.toDouble(), y1.toDouble()),
                e5.d_2(x2.toDouble(), y2.toDouble()),
                e5.d_2(x3.toDouble(), y3.toDouble()),
                e5.d_2(x4.toDouble(), y4.toDouble())
            )
            val mat: Mat = toMat(bitmap)

            val list = Arrays.asList(*contour.r())
            val size = list.size
            var sumY = 0.0
            for (point in list) {
                sumY += point.b
            }
            val centerY: Double = sumY / size

            val points = Arrays.asList(*contour.r())
            val corners = ArrayList<e5.d_2>()
            val corners2 = ArrayList<e5.d_2>()
            for (point in points) {
                if (point.b < centerY)
                    corners.add(point)
                else
                    corners2.add(point)
            }
            val firstTop = if (corners[0].a > corners[1].a) corners[1] else corners[0]
            val secondTop = if (corners[0].a > corners[1].a) corners[0] else corners[1]

            val firstBottom = if (corners2[0].a > corners2[1].a) corners2[1] else corners2[0]
            val secondBottom = if (corners2[0].a > corners2[1].a) corners2[0] else corners2[1]

            val contour2 = e5.b()
            contour2.q(firstTop, secondTop, secondBottom, firstBottom)

            val sortedCorners = contour2.r()

            val topWidth = distance(sortedCorners[0], sortedCorners[1])
            val rightHeight = distance(sortedCorners[1], sortedCorners[2])
            val bottomWidth = distance(sortedCorners[2], sortedCorners[3])
            val leftHeight = distance(sortedCorners[3], sortedCorners[0])

            // The output size averages opposite edges, so corners (0,0), (100,0), (100,50) and
            // (0,50) give 100 by 50.
            val maxWidth = (topWidth + bottomWidth) / 2.0
            val maxHeight = (rightHeight + leftHeight) / 2.0
            val targetSize = e5.f_2(e5.d_2(maxWidth, maxHeight))

            // The output Mat uses the type from mat.o(); its b() and l() serve as the width and
            // height for both the destination corners and the final bitmap.
            val output: Mat = Mat.p(targetSize, mat.o())
            val topLeft = e5.d_2(0.0, 0.0)
            val topRight = e5.d_2(output.b().toDouble(), 0.0)
            val bottomRight = e5.d_2(
                output.b().toDouble(),
                output.l().toDouble()
            )
            val bottomLeft = e5.d_2(0.0, output.l().toDouble())

            // The destination corners are in the same order as contour2, so each source corner
            // maps to the matching output corner; changing one order without the other mirrors or
            // twists the result.
            val destinationCorners = arrayOf(topLeft, topRight, bottomRight, bottomLeft)
            val destination = e5.b()
            destination.q(*destinationCorners)

            Imgproc.n(mat, output, Imgproc.j(contour2, destination), targetSize)

            val matToBitmap = Bitmap.createBitmap(
                output.b(),
                output.l(),
                Bitmap.Config.ARGB_8888
            )
            // The bitmap is created at output's size before Utils.b receives both; the input
            // bitmap is only read, through its copy in toMat.
            Utils.b(matToBitmap, output)
            return matToBitmap
        }

        // Looks for a document outline in mat and returns a c5.g_2 with its contour and four
        // sorted corners, or null when no candidate simplifies to four or five points. mat is
        // passed as both source and destination of the first five image calls, so the caller's Mat
        // is changed; pass a copy if the frame is needed afterwards.
        @JvmStatic
        fun detectDocument(mat: Mat): c5.g_2? {
            val edges = Mat()
            Imgproc.d(mat, mat, e5.f_2(5.0, 5.0))
            Core.a(mat, mat)
            Imgproc.m(mat, mat, 150.0, 2)
            Core.a(mat, mat)
            Imgproc.a(mat, edges)
            Imgproc.m(edges, edges, 155.0, 3)
            Imgproc.k(
                edges,
                edges,
                Mat(e5.f_2(10.0, 10.0), e5.a_2.a, e5.e_2(255.0)),
                e5.d_2(-1.0, -1.0)
            )

            val hierarchy = Mat()
            val contours = ArrayList<e5.c_2>()
            // Each contour found in edges becomes a hull: Imgproc.f writes point indices into
            // hull, those indices pick points from the contour, and the picked points are stored
            // as int coordinates, with fractions truncated, in a new e5.c_2.
            Imgproc.i(edges, contours, hierarchy)
            val hulls = ArrayList<e5.c_2>()
            val hull = e5.b()
            val last = contours.size - 1
            if (last >= 0) {
                var index = 0
                while (true) {
                    val next = index + 1
                    Imgproc.f(hull, contours[index])
                    val contour = contours[index]
                    val count = hull.a(1)
                    // A negative count from hull.a(1) throws RuntimeException before any
                    // negative-size array is allocated.
                    if (count < 0) {
                        throw RuntimeException("Native Mat has unexpected type or size: " + hull.toString())
                    }
                    val total = count * 1
                    val hullIndices = IntArray(total)
                    if (count != 0) {
                        hull.g(hullIndices)
                    }
                    val boxed: Array<Int> = Array(total) { hullIndices[it] }
                    val indexList = Arrays.asList(*boxed)
                    val hullPoints = ArrayList<e5.d_2>()
                    val contourPoints = Arrays.asList(*contour.q())
                    for (pointIndex in indexList) {
                        hullPoints.add(contourPoints[pointIndex])
                    }

                    val hullContour = e5.c_2()
                    val pointArray = hullPoints.toTypedArray()
                    if (pointArray.isNotEmpty()) {
                        val size = pointArray.size
                        if (size > 0) {
                            hullContour.c(size, e5.a_2.a(4, 2))
                        }
                        val coordinates = IntArray(size * 2)
                        for (i3 in 0 until size) {
                            val point = pointArray[i3]
                            val i4 = i3 * 2
                            coordinates[i4 + 0] = point.a.toInt()
                            coordinates[i4 + 1] = point.b.toInt()
                        }
                        hullContour.j(coordinates)
                    }

                    hulls.add(hullContour)
                    if (next > last) {
                        break
                    }
                    index = next
                }
            }

            // k() is called on each contour and on hull and hierarchy after their data has been
            // copied into hulls; the Mats in hulls are not passed to it here.
            for (contour in contours) {
                contour.k()
            }
            hull.k()
            hierarchy.k()

            val candidates: List<e5.c_2>?
            if (hulls.size != 0) {
                val order = l.a_2(4)
                if (hulls.size > 1) {
                    Collections.sort(hulls, order)
                }
                candidates = hulls.subList(0, Math.min(hulls.size, 10))
            } else {
                candidates = null
            }
            if (candidates == null) {
                return null
            }

            val iterator = candidates.iterator()
            var approx: e5.b
            var points: Array<e5.d_2>
            do {
                if (!iterator.hasNext()) {
                    return null
                }
                val candidate = iterator.next()
                val curve = e5.b(*candidate.q())
                // Each candidate is simplified with a tolerance of 0.02 times the value Imgproc.c
                // gives for it, so 1200 gives 24. Four points return at once, five points end the
                // loop for the repair below, any other count moves on to the next candidate, and
                // running out of candidates returns null.
                val perimeter = Imgproc.c(curve)
                approx = e5.b()
                Imgproc.b(curve, approx, perimeter * 0.02)
                points = approx.r()
                if (approx.l() == 4) {
                    return c5.g_2(approx, sortCorners(points as Array<e5.d_2?>))
                }
            } while (approx.l() != 5)

            // Five corners: drop the closest pair and rebuild the missing corner from it.
            var minDistance = 2.147483647E09
            var maxDistance = 0.0
            var closeFirst: e5.d_2? = null
            var closeSecond: e5.d_2? = null
            var farFirst: e5.d_2? = null
            var farSecond: e5.d_2? = null
            // All ten pairs of the five points are checked, keeping the closest pair and the
            // farthest pair. Ties keep the first pair found, since the comparisons are strict.
            for (i in 0 until 4) {
                for (j in i + 1 until 5) {
                    val pointI = points[i]
                    val pointJ = points[j]
                    val pow = Math.pow(pointI.a - pointJ.a, 2.0)
                    val sqrt = Math.sqrt(Math.pow(pointI.b - pointJ.b, 2.0) + pow)
                    if (sqrt < minDistance) {
                        closeFirst = points[i]
                        closeSecond = points[j]
                        minDistance = sqrt
                    }
                    if (sqrt > maxDistance) {
                        farFirst = points[i]
                        farSecond = points[j]
                        maxDistance = sqrt
                    }
                }
            }

            val allPoints = q3.b.k0(points) as List<Any?>
            val excludedArray: Array<Any?> = arrayOf(closeFirst, closeSecond, farFirst, farSecond)
            val excludedList = ArrayList<Any?>(q3.a_2(excludedArray, true))
            var excluded: Collection<Any?> = excludedList
            // A large exclusion list that is not a Set may be turned into a HashSet sized by
            // hashMapCapacity; either way, membership decides which points remain.
            if (excluded !is Set<*> && allPoints.size >= 2 && q3.d_2.a && excludedList.size > 2) {
                val set = HashSet<Any?>(hashMapCapacity(q3.e_2.j0(excluded, 12)))
                q3.h_2.n0(excluded, set)
                excluded = set
            }
            val remaining: List<Any?>
            if (excluded.isEmpty()) {
                remaining = q3.h_2.o0(allPoints) as List<Any?>
            } else {
                val filtered = ArrayList<Any?>()
                for (o in allPoints) {
                    if (!excluded.contains(o)) {
                        filtered.add(o)
                    }
                }
                remaining = filtered
            }

            // The first point in neither pair becomes the fifth corner used below. When the two
            // pairs share a point, two points remain and only the first is used.
            val fifth = remaining[0] as e5.d_2
            val first = closeFirst!!
            val second = closeSecond!!
            // On each axis, the missing corner takes the close pair's coordinate on the side away
            // from the fifth point. Example: fifth (100,100) with close pair (10,12) and (12,10)
            // lies past both on both axes, so the missing corner is (10,10). If the fifth point is
            // not strictly beyond both on both axes, (0,0) is used.
            val missing: e5.d_2 =
                if (fifth.a > first.a && fifth.a > second.a && fifth.b > first.b && fifth.b > second.b) {
                    e5.d_2(Math.min(first.a, second.a), Math.min(first.b, second.b))
                } else if (fifth.a < first.a && fifth.a < second.a && fifth.b > first.b && fifth.b > second.b) {
                    e5.d_2(Math.max(first.a, second.a), Math.min(first.b, second.b))
                } else if (fifth.a < first.a && fifth.a < second.a && fifth.b < first.b && fifth.b < second.b) {
                    e5.d_2(Math.max(first.a, second.a), Math.max(first.b, second.b))
                } else if (fifth.a > first.a && fifth.a > second.a && fifth.b < first.b && fifth.b < second.b) {
                    e5.d_2(Math.min(first.a, second.a), Math.max(first.b, second.b))
                } else {
                    e5.d_2(0.0, 0.0)
                }

            val quad = arrayOfNulls<e5.d_2>(4)
            quad[0] = fifth
            quad[1] = farFirst!!
            quad[2] = farSecond!!
            quad[3] = missing
            // The fifth point, the far pair and the rebuilt corner are ordered by sortCorners
            // before the result is built.
            val sortedCorners = sortCorners(quad)
            val result = e5.b()
            result.q(*sortedCorners)
            return c5.g_2(result, sortedCorners)
        }

        // Cancels the job found in the context through K(exception); a context with no job is left
        // as it is.
        @JvmStatic
        fun cancelCoroutine(context: r3.f_2, exception: CancellationException) {
            val job: i4.q0_2? = context.get(i4.q0_2.b.b)
            if (job != null) {
                job.K(exception)
            }
        }

        // Throws IllegalArgumentException without a message when b is false.
        @JvmStatic
        fun check(b: Boolean) {
            if (!b) {
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun checkProvidesNotNull(o: Any?) {
            if (o == null) {
                throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
            }
        }

        // Clamps value into minimum..maximum inclusive: (15, 0, 10) gives 10 and (-3, 0, 10) gives
        // 0. An empty range such as (5, 10, 0) throws, whatever the value.
        @JvmStatic
        fun coerceIn(value: Int, minimum: Int, maximum: Int): Int {
            if (minimum <= maximum) {
                if (value < minimum) {
                    return minimum
                }
                return if (value > maximum) maximum else value
            }

            throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.")
        }

        // Zero counts as invalid: checkPositive(0, "size") throws with "size > 0 required but it
        // was 0".
        @JvmStatic
        fun checkPositive(value: Int, name: String) {
            if (value <= 0) {
                throw IllegalArgumentException("$name > 0 required but it was $value")
            }
        }

        // Gives an initial HashMap capacity that holds expectedSize entries at the 0.75 load
        // factor: 12 gives 16 + 1 = 17, sizes below 3 get one extra slot, and 2^30 or more gives
        // Int.MAX_VALUE. Negative input is returned unchanged.
        @JvmStatic
        fun hashMapCapacity(expectedSize: Int): Int {
            if (expectedSize >= 0) {
                return if (expectedSize < 3) {
                    expectedSize + 1
                } else if (expectedSize < 1073741824) {
                    (expectedSize / 0.75f + 1.0f).toInt()
                } else {
                    Int.MAX_VALUE
                }
            }
            return expectedSize
        }

        // Accepts a character that either test accepts; the no-break space U+00A0 fails
        // isWhitespace but passes isSpaceChar.
        @JvmStatic
        fun isWhitespaceOrSpace(c: Char): Boolean = Character.isWhitespace(c) || Character.isSpaceChar(c)

        // The case-insensitive match compares the upper-case forms and then the lower-case of
        // those, which catches letters whose upper-case forms differ but whose lower-case forms
        // agree. 'a' and 'A' match only when ignoreCase is true.
        @JvmStatic
        fun charsEqual(c: Char, c2: Char, ignoreCase: Boolean): Boolean {
            if (c == c2) {
                return true
            }

            if (!ignoreCase) {
                return false
            }

            val upperCase: Char = Character.toUpperCase(c)
            val upperCase2: Char = Character.toUpperCase(c2)
            return !(upperCase != upperCase2 && Character.toLowerCase(upperCase) != Character.toLowerCase(upperCase2))
        }

        // Appends a z2.c_2 for format to compression.a, after any constraints already there.
        @JvmStatic
        fun addFormat(compression: z2.a_2, format: Bitmap.CompressFormat) {
            val constraint = z2.c_2(format)
            compression.a.add(constraint)
        }

        // Copies until read returns -1, using one buffer of bufferSize bytes; a read of 0 bytes
        // just loops again. Neither stream is closed or flushed here, so the caller owns both.
        @JvmStatic
        fun copyStream(input: InputStream, output: FileOutputStream, bufferSize: Int) {
            val buffer = ByteArray(bufferSize)
            var read = input.read(buffer)
            while (read >= 0) {
                output.write(buffer, 0, read)
                read = input.read(buffer)
            }
        }

        // Builds the first continuation for block from receiver and completion. A t3.a_2 block
        // uses its own create; otherwise s3.b is used when the completion's context is r3.g_2.b,
        // and s3.c_2 for any other context.
        @JvmStatic
        fun createCoroutine(
            receiver: Any?,
            completion: r3.d_2<Any?>,
            block: z3.p_2<Any?, Any?, Any?>
        ): r3.d_2<Any?> {
            return if (block is t3.a_2) {
                (block as t3.a_2).create(receiver, completion) as r3.d_2<Any?>
            } else {
                val context: r3.f_2 = completion.getContext()
                if (context === r3.g_2.b) {
                    s3.b(receiver, completion, block) as r3.d_2<Any?>
                } else {
                    s3.c_2(completion, context, block, receiver) as r3.d_2<Any?>
                }
            }
        }

        // Returns impl.intercepted() for a t3.c_2 when that is non-null; any other continuation,
        // or a null result, gives the argument back.
        @JvmStatic
        fun intercepted(continuation: r3.d_2<Any?>): r3.d_2<Any?> {
            var result: r3.d_2<Any?> = continuation
            val impl: t3.c_2? = continuation as? t3.c_2
            if (impl != null) {
                val interceptedContinuation: r3.d_2<Any?>? = impl.intercepted()
                if (interceptedContinuation != null) {
                    result = interceptedContinuation
                }
            }
            return result
        }

        // The returned list is immutable, and compactList returns it for a one-element list, so
        // that result cannot be changed.
        @JvmStatic
        fun singletonList(o: Any?): List<Any?> =
            Collections.singletonList(o)

        // Case-sensitive, so "get" matches neither GET nor HEAD and returns true.
        @JvmStatic
        fun isNotGetOrHead(method: String): Boolean = "GET" != method && "HEAD" != method

        // Throws field b of a p3.e_2.a_2 value, the wrapper type failure() creates; any other
        // value returns normally.
        @JvmStatic
        fun throwOnFailure(o: Any?) {
            if (o is p3.e_2.a_2) {
                throw o.b
            }
        }

        // Skips the case where both are the same object, so a throwable is never passed as its own
        // suppressed exception.
        @JvmStatic
        fun addSuppressed(e2: Throwable, exception: Throwable) {
            if (e2 !== exception) {
                u3.b.a.a(e2, exception)
            }
        }

        // Wraps exception in a p3.e_2.a_2, the type that throwOnFailure checks for.
        @JvmStatic
        fun failure(exception: Throwable): p3.e_2.a_2 {
            return p3.e_2.a_2(exception)
        }

        // String.format uses the default locale, so number formatting in the message can vary by
        // device.
        @JvmStatic
        fun logDebug(name: String, format: String, arg: Any?) {
            Log.d(tag(name), String.format(format, arg))
        }

        // Returns the identity hash in hex, which does not depend on any hashCode override;
        // toStringSafe appends it after '@'.
        @JvmStatic
        fun hexIdentityHash(o: Any?): String {
            return Integer.toHexString(System.identityHashCode(o))
        }
    }
}
