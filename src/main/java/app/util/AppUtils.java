/*
 * Gathers stateless static helpers used across the app's Android screens: starting activities with
 * a slide transition, building non-cancelable alert dialogs, reading JSON fields with fallbacks,
 * parsing and formatting dates, decoding and preparing bitmaps for multipart upload, and
 * formatting distances in the user's unit system. Several helpers read shared state instead of
 * taking it as a parameter: UserProfile.loadLoggedInUser() for permissions, dealerships and time
 * zones, App.instance for resources, and UnitsPreference for metric or imperial output. The dialog
 * helpers funnel into createTwoButtonDialog. The feature-gated launchers end in startActivitySafe.
 * checkStartDriveEligibility combines user, dealership and vehicle data and reports its outcome
 * only through ResultCallback.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivitySelectDealer;

import app.core.Coordinate;
import app.core.DriveSummary;
import app.core.ImageCacheEntry;
import app.core.UserProfile;
import app.draw.LoaderDialog;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instrumentation annotation pairs with the calls through BitmapFactoryInstrumentation below.
 * The class is final and all members are static, so callers use it only through the class name.
 */
@Instrumented
public final class AppUtils {
	public static DisplayMetrics displayMetrics = null;

	static {
		// Reading this field makes DebugLog initialise as soon as AppUtils is loaded.
		Boolean flag = DebugLog.enabled;
	}

	/**
	 * Returns an empty string both when the id matches no view and when the view has no tag, so
	 * callers cannot tell those two cases apart. Any other tag is turned into a String with
	 * toString().
	 */
	public static String getViewTag(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view == null) {
			return "";
		}
		Object tag = view.getTag();
		return tag == null ? "" : tag.toString();
	}

	/**
	 * Logs a null context or class as a handled exception instead of throwing, and starts nothing.
	 * Extras are copied into the intent only when present.
	 */
	public static void startActivitySafe(final Context ctx, final Class<? extends Activity> cls, final Bundle extras) {
		if (ctx == null || cls == null) {
			String message = "startActivity: ctx or cls is null";
			NewRelic.recordHandledException(new Exception(message));
			return;
		}
		final Intent intent = new Intent(ctx, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		ctx.startActivity(intent);

		// The slide animation can only be overridden on an Activity, so a plain Context, such as
		// an application context, starts the screen with the default transition.
		if (ctx instanceof Activity) {
			final Activity activity = (Activity) ctx;
			activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	}

	/**
	 * Hours are not wrapped at 24, so 90000 seconds gives "25:00:00". For example, 3725 seconds
	 * splits into 1 hour, 2 minutes and 5 seconds and gives "01:02:05". Any negative input gives
	 * "-".
	 */
	public static String formatDuration(long seconds) {
		if (seconds < 0L) {
			return "-";
		}
		final long hoursPart = seconds / 3600;
		final long minutesPart = (seconds % 3600) / 60;
		final long secondsPart = seconds % 60;
		return String.format("%02d:%02d:%02d", hoursPart, minutesPart, secondsPart);
	}

	/**
	 * Only the first "(" and the first ")" are used. For "Car (Sold)" they sit at index 4 and 9,
	 * and the span runs from 4 to 10 so the closing parenthesis is shrunk too. If ")" comes first,
	 * or either one is missing, the text is returned without a span.
	 */
	public static SpannableString smallerParenthesesText(String inputString) {
		SpannableString spannableString = new SpannableString(inputString);

		int startIndex = inputString.indexOf("(");
		int endIndex = inputString.indexOf(")");

		if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
			RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
			spannableString.setSpan(sizeSpan, startIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spannableString;
	}

	/**
	 * When hasAnyPermission rejects the feature ids, an OK dialog is shown and nothing starts. A
	 * user with exactly one dealership goes straight to the target with "dealership_id" added to
	 * the caller's extras, so extras must be non-null on that path.
	 */
	public static void startActivityIfFeaturesEnabled(final Context ctx, final Class<? extends Activity> cls, final Bundle extras, final boolean allDealersOption, final int[] features) {
		final UserProfile user = UserProfile.loadLoggedInUser();
		if (!user.hasAnyPermission(features)) {
			final String title = ctx.getResources().getString(R.string.dialog_feature_disabled_title);
			final String content = ctx.getResources().getString(R.string.dialog_feature_disabled_message);
			createOkDialog(ctx, title, content).show();
			return;
		}
		if (user.dealerships.size() == 1) {
			extras.putLong("dealership_id", user.currentDealershipId);
			startActivitySafe(ctx, cls, extras);
			return;
		}
		// Users with several dealerships first pass through the dealer picker. The bundle carries
		// the target class, its extras, the all-dealers flag and the required features, so the
		// picker can forward the choice on to the target.
		final Bundle bundle = new Bundle();
		bundle.putBundle("target_activity_bundle", extras);
		bundle.putSerializable("target_activity_class", cls);
		bundle.putBoolean("all_dealerships_option", allDealersOption);
		bundle.putIntArray("requiredFeatures", features);

		startActivitySafe(ctx, ActivitySelectDealer.class, bundle);
	}

	/**
	 * Wraps the single feature in a one-element array so that both entry points share the same
	 * permission and dealership logic.
	 */
	public static void startActivityIfFeatureEnabled(final Context ctx, final Class<? extends Activity> cls, final Bundle extras, final boolean allDealersOption, final int feature) {
		startActivityIfFeaturesEnabled(ctx, cls, extras, allDealersOption, new int[] { feature });
	}

	/**
	 * Decodes in two passes. The first pass reads only the dimensions, and the second decodes with
	 * a power-of-two sample size. Each pass opens its own stream because the first one has been
	 * consumed and closed. A missing file returns null.
	 */
	public static Bitmap decodeSampledBitmap(File img, int maxSize) {
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream is = new FileInputStream(img);
			try {
				BitmapFactoryInstrumentation.decodeStream(is, null, o);
			} finally {
				closeQuietly(is);
			}

			// Find the correct scale value. It should be the power of
			// 2
			int scale = 1;
			// The scale keeps doubling while half of the scaled width or height still reaches
			// maxSize. For a 4000x3000 image and maxSize 1000, scale goes 1, 2, 4, and the decoded
			// bitmap is about 1000x750.
			while (o.outWidth / scale / 2 >= maxSize || o.outHeight / scale / 2 >= maxSize) {
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			is = new FileInputStream(img);
			try {
				return BitmapFactoryInstrumentation.decodeStream(is, null, o2);
			} finally {
				closeQuietly(is);
			}
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * A failure while closing is ignored so that it cannot hide the decoded result, or replace it,
	 * inside the finally blocks above.
	 */
	private static void closeQuietly(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
			// nothing to do when closing fails
		}
	}

	/**
	 * A null dialog or one that is not showing is skipped, so this is safe to call more than once.
	 */
	public static void dismissDialog(LoaderDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	/**
	 * findViewById returns null for an unknown id, and null fails the instanceof check. A missing
	 * view or one that is not a TextView is therefore ignored silently, both here and in the
	 * sibling helpers below.
	 */
	public static void setTextViewText(Activity activity, int resid, String text) {
		final View v = activity.findViewById(resid);
		if (!(v instanceof TextView)) {
			return;
		}
		TextView tv = (TextView) v;
		tv.setText(text);
	}

	/**
	 * Searches below the given view rather than the whole activity, for layouts such as list rows
	 * or inflated dialogs.
	 */
	public static void setViewText(View view, int resid, String text) {
		final View v = view.findViewById(resid);
		if (!(v instanceof TextView)) {
			return;
		}
		TextView tv = (TextView) v;
		tv.setText(text);
	}

	public static void setTextViewRes(Activity activity, int resid, int resourceId) {
		final View v = activity.findViewById(resid);
		if (!(v instanceof TextView)) {
			return;
		}
		TextView tv = (TextView) v;
		tv.setText(resourceId);
	}

	/**
	 * Returns an empty string when the id is missing or the view is not a TextView, and the text
	 * as a plain String otherwise.
	 */
	public static String getTextViewText(Activity activity, int resid) {
		final View v = activity.findViewById(resid);
		if (!(v instanceof TextView)) {
			return "";
		}
		final TextView view = (TextView) v;
		return view.getText().toString();
	}

	/**
	 * Resolves against the application-wide App.instance context, so it works without an Activity
	 * but sees no Activity theme. App.instance must already be set when this is called.
	 */
	public static int getColor(final int id) {
		return ContextCompat.getColor(App.instance, id);
	}

	// Calendar in the current dealership's time zone, falling back to Melbourne
	public static Calendar getDealershipCalendar() {
		// Melbourne is the fallback whenever there is no logged-in user, the current dealership id
		// is zero or negative, or the dealership cannot be found.
		TimeZone timeZone = TimeZone.getTimeZone("Australia/Melbourne");
		final UserProfile user = UserProfile.loadLoggedInUser();
		if (user != null) {
			final long dealershipId = user.currentDealershipId;
			if (dealershipId > 0L) {
				final UserProfile.Dealership dealership = user.findDealership(dealershipId);
				if (dealership != null) {
					// TimeZone.getTimeZone returns GMT for an id it does not recognise, so an
					// unknown dealership time zone string yields a GMT calendar.
					timeZone = TimeZone.getTimeZone(dealership.timezone);
				}
			}
		}
		return Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
	}

	/**
	 * Passing a null theme means theme attributes inside the drawable are not resolved.
	 */
	public static Drawable getDrawable(final int id) {
		return ResourcesCompat.getDrawable(App.instance.getResources(), id, null);
	}

	/**
	 * Passes a null listener, so pressing OK only dismisses the dialog.
	 */
	public static AlertDialog createOkDialog(Context ctx, final String title, final String message) {
		final String okText = ctx.getResources().getString(R.string.ok);
		return createDialog(ctx, title, message, okText, null);
	}

	public static AlertDialog createOkDialogWithListener(Context ctx, final String title, final String message, final DialogInterface.OnClickListener onPositiveClick) {
		final String okText = ctx.getResources().getString(R.string.ok);
		return createDialog(ctx, title, message, okText, onPositiveClick);
	}

	public static View getContentView(Activity activity) {
		final Window window = activity.getWindow();
		final View decorView = window.getDecorView();
		return decorView.findViewById(android.R.id.content);
	}

	/**
	 * Single-button form: the null negative text makes createTwoButtonDialog leave out the second
	 * button.
	 */
	public static AlertDialog createDialog(Context ctx, final String title, final String message, final String positiveButtonText, final DialogInterface.OnClickListener onPositiveClick) {
		return createTwoButtonDialog(ctx, title, message, positiveButtonText, onPositiveClick, null, null);
	}

	public static AlertDialog createYesNoDialog(Context ctx, final String title, final String message, final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnClickListener onNegativeClick) {
		final String yesText = ctx.getResources().getString(R.string.yes);
		final String noText = ctx.getResources().getString(R.string.no);
		return createTwoButtonDialog(ctx, title, message, yesText, onPositiveClick, noText, onNegativeClick);
	}

	/**
	 * Dialogs are non-cancelable, so back or an outside tap does not close them and the user must
	 * press a button. A null button text leaves that button out. A null listener still lets the
	 * button dismiss the dialog.
	 */
	public static AlertDialog createTwoButtonDialog(Context ctx, final String title, final String message, final String positiveButtonText, final DialogInterface.OnClickListener onPositiveClick,
			final String negativeButtonText, final DialogInterface.OnClickListener onNegativeClick) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(false).setTitle(title).setMessage(message);
		if (positiveButtonText != null) {
			builder.setPositiveButton(positiveButtonText, onPositiveClick);
		}
		if (negativeButtonText != null) {
			builder.setNegativeButton(negativeButtonText, onNegativeClick);
		}
		return builder.create();
	}

	public static void showServerError(Context ctx, final String message, final int statusCode) {
		final String title = "Error message from the server";
		// The status code follows the message in parentheses. For example, "Bad request" with 400
		// gives "Bad request (400)".
		final String content = String.format("%s (%d)", message, statusCode);
		createOkDialog(ctx, title, content).show();
	}

	public static void showInvalidFieldsError(Context ctx) {
		final String title = "Invalid fields";
		final String content = "Please fix the highlighted fields before proceeding.";
		createOkDialog(ctx, title, content).show();
	}

	/**
	 * Unlike startActivitySafe, there is no null check here. ctx must be an Activity because a
	 * result is expected back.
	 */
	public static void startActivityForResultWithTransition(Activity ctx, final Class<? extends Activity> cls, final Bundle extras, final int requestCode) {
		final Intent intent = new Intent(ctx, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		ctx.startActivityForResult(intent, requestCode);
		ctx.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Finishes the caller after starting the target, so the target replaces it on the back stack.
	 * A non-Activity context is not finished.
	 */
	public static void navigateTo(Context ctx, final Class<? extends Activity> cls) {
		startActivitySafe(ctx, cls, null);
		if (ctx instanceof Activity) {
			((Activity) ctx).finish();
		}
	}

	public static String optString(final JSONObject obj, final String key) {
		return optStringOr(obj, key, "");
	}

	/**
	 * JSONObject.isNull is true both for a missing key and for a JSON null, so both give
	 * defaultValue. getString turns numbers and booleans into text, so {"n":5} gives "5".
	 */
	public static String optStringOr(final JSONObject obj, final String key, final String defaultValue) {
		try {
			if (obj.isNull(key)) {
				return defaultValue;
			}
			return obj.getString(key);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * The value is read as an int. Zero gives false and any other number gives true. Values that
	 * getInt cannot convert, such as a missing key or a non-numeric string, fall back to
	 * defaultValue.
	 */
	public static boolean optBoolean(final JSONObject obj, final String key, final boolean defaultValue) {
		try {
			final int intValue = obj.getInt(key);
			return intValue != 0;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Returns null when the key is missing or its value is not an object, so callers must
	 * null-check the result.
	 */
	public static JSONObject optJSONObject(final JSONObject obj, final String key) {
		try {
			return obj.getJSONObject(key);
		} catch (Exception e) {
			return null;
		}
	}

	public static JSONArray optJSONArray(final JSONObject obj, final String key) {
		try {
			return obj.getJSONArray(key);
		} catch (Exception e) {
			return null;
		}
	}

	public static JSONObject getJSONObjectAt(final JSONArray arr, final int idx) {
		try {
			return arr.getJSONObject(idx);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Missing or null keys become "", which parseDateTime cannot parse, so they come back as a
	 * null Date.
	 */
	public static Date optDate(final JSONObject obj, final String key) {
		final String dt = optString(obj, key);
		return parseDateTime(dt);
	}

	/**
	 * -1 is the fallback for a missing or non-numeric value, so a real stored value of -1 looks
	 * the same as a missing one.
	 */
	public static long optLong(final JSONObject obj, final String key) {
		try {
			return obj.getLong(key);
		} catch (Exception e) {
			return -1L;
		}
	}

	public static float optFloat(final JSONObject obj, final String key, final float defaultValue) {
		try {
			return (float) obj.getDouble(key);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Returns null when there is no array. Elements that getString rejects are dropped, so the
	 * list can be shorter than the JSON array.
	 */
	public static ArrayList<String> optStringList(final JSONObject obj, final String key) {
		final JSONArray array = optJSONArray(obj, key);
		if (array == null) {
			return null;
		}
		final ArrayList<String> ret = new ArrayList<String>();
		for (int i = 0, c = array.length(); i < c; i++) {
			try {
				final String value = array.getString(i);
				ret.add(value);
			} catch (Exception e) {
				// nothing to do with this value
			}
		}
		return ret;
	}

	public static String formatTimestamp(Date dt) {
		return formatDate(dt, "yyyy-MM-dd HH:mm:ss");
	}

	public static String formatDisplayDate(Date dt, boolean threeLetter) {
		if (dt == null) {
			return "";
		}
		final String format = threeLetter ? "d MMM yyyy" : "d MMMM yyyy";
		return formatDate(dt, format);
	}

	/**
	 * A new SimpleDateFormat is built on each call, using the default locale and time zone. This
	 * avoids sharing the non-thread-safe formatter between threads.
	 */
	public static String formatDate(Date dt, String format) {
		final SimpleDateFormat fmt = new SimpleDateFormat(format);
		return fmt.format(dt);
	}

	public static String formatLongDate(final Date date) {
		if (date == null) {
			return "";
		}
		final SimpleDateFormat fmt = new SimpleDateFormat("MMMM d, yyyy");
		return fmt.format(date);
	}

	public static String formatDateWith(final Date date, final DateFormat fmt) {
		return fmt.format(date.getTime());
	}

	public static String formatCalendarDateTime(final Calendar dt) {
		final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return fmt.format(dt.getTime());
	}

	/**
	 * A trailing Z is rewritten as a +00:00 offset before parsing. Any parse failure, including
	 * runtime exceptions, is rethrown as a ParseException at offset 0.
	 */
	public static Date parseIsoDate(final String dateString) throws ParseException {
		String modifiedString = dateString.replace("Z", "+00:00");
		if (!modifiedString.contains("+") && !modifiedString.contains("-")) {
			modifiedString = modifiedString.replace(" ", " +");
		}

		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			return df.parse(modifiedString);
		} catch (Exception e) {
			throw new ParseException("Invalid string", 0);
		}
	}

	/**
	 * Uses the English locale so that parsing server timestamps does not depend on the device
	 * language. Text that does not match the pattern gives null instead of an exception.
	 */
	public static Date parseDateTime(final String dateString) {
		final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		try {
			return formatter.parse(dateString);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Uses the device's default time zone, not the dealership calendar, so "start of day" follows
	 * local device time.
	 */
	public static Date startOfDay(final Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setStartOfDay(calendar);
		return calendar.getTime();
	}

	/**
	 * Sets the last millisecond of the day, 23:59:59.999, so that the result and startOfDay
	 * together enclose a whole day for inclusive range checks.
	 */
	public static Date endOfDay(final Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setEndOfDay(calendar);
		return calendar.getTime();
	}

	/**
	 * Gives the same result as startOfDay.
	 */
	public static Date clearTimeOfDay(final Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setStartOfDay(calendar);
		return calendar.getTime();
	}

	public static void setStartOfDay(final Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	public static void setEndOfDay(final Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
	}

	/**
	 * Both strings are lower-cased with the default locale, so matching follows that locale's case
	 * rules. Neither argument may be null.
	 */
	public static boolean containsIgnoreCase(final String inStr, final String subStr) {
		return inStr.toLowerCase().contains(subStr.toLowerCase());
	}

	/**
	 * Every whitespace-separated term must appear somewhere in the items. For example, "red ute"
	 * matches ["Red Falcon", "Ute"] because "red" and "ute" are each found. Terms contain no
	 * whitespace, so the newline joins stop a match from spanning two items.
	 */
	public static boolean containsAllTerms(final String term, final ArrayList<String> items) {
		final String[] terms = term.toLowerCase().split("\\s+");
		final StringBuilder builder = new StringBuilder();
		for (final String item : items) {
			builder.append(item.toLowerCase()).append("\n");
		}
		final String fullText = builder.toString();
		for (final String t : terms) {
			if (!fullText.contains(t)) {
				return false;
			}
		}
		return true;
	}

	public static void openUrl(Context ctx, final String url) {
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ctx.startActivity(intent);
	}

	/**
	 * With no focused view there is no window token to pass, so the keyboard is left alone.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Scales so that the longer side becomes 1000 px, enlarging smaller images as well. The target
	 * ratio is 1, so a 2000x1000 image (ratio 2) takes the else branch and becomes 1000x500.
	 */
	public static Bitmap resizeBitmap(final Bitmap input) {
		if (input == null) {
			return null;
		}
		final int MAX_DIMENSION = 1000;
		final float ar = (float) input.getWidth() / input.getHeight();
		final float targetAr = ((float) MAX_DIMENSION) / MAX_DIMENSION;
		final int w, h;
		if (targetAr > ar) {
			h = MAX_DIMENSION;
			w = (int) (h * ar);
		} else {
			w = MAX_DIMENSION;
			h = (int) (w / ar);
		}
		return Bitmap.createScaledBitmap(input, w, h, true);
	}

	/**
	 * Compresses to JPEG at quality 80 in memory and adds the bytes as a binary part. A null
	 * bitmap adds no part at all.
	 */
	public static void addImagePart(final Bitmap bitmap, final String fieldName, final String filename, final MultipartEntityBuilder builder) {
		if (bitmap == null) {
			return;
		}
		final ContentType contentType = ContentType.create("image/jpeg");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
		final byte[] content = bytes.toByteArray();
		builder.addBinaryBody(fieldName, content, contentType, filename);
	}

	/**
	 * The filename comes from the field name, so "photo" is sent as "photo.jpg".
	 */
	public static void addJpegPart(final Bitmap bitmap, final String fieldName, final MultipartEntityBuilder builder) {
		addImagePart(bitmap, fieldName, fieldName + ".jpg", builder);
	}

	/**
	 * Returns a new bitmap and leaves the input unchanged. A 90 or 270 degree rotation swaps width
	 * and height.
	 */
	public static Bitmap rotateBitmap(final Bitmap input, float rotation) {
		final Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		return Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, true);
	}

	/**
	 * Uses the system display density and truncates the result. For example, 160 dp at density
	 * 2.625 gives 420 px.
	 */
	public static int dpToPx(int dp) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) ((float) dp * density);
	}

	public static void addThumbnail(Activity activity, ImageCacheEntry entry, ArrayList<ImageCacheEntry> allImages, int containerSizeViewId, int containerId) {
		final ImageView thumbnail = new ImageView(activity);
		thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		thumbnail.setImageBitmap(entry.bitmap);

		// Before layout the container height is still 0, so 160 dp is used instead. The thumbnail
		// is square at the container height, with side margins of one eighth of it. A height of
		// 400 gives 50 px margins.
		int containerHeight = activity.findViewById(containerSizeViewId).getHeight();
		if (containerHeight <= 0) {
			containerHeight = dpToPx(160);
		}
		int size = containerHeight / 8;
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(containerHeight, containerHeight);
		params.setMargins(size, 0, size, 0);
		thumbnail.setLayoutParams(params);

		final ViewGroup container = activity.findViewById(containerId);
		container.addView(thumbnail);

		// Tap and long-press both get listeners built from this entry. The delete listener also
		// receives the shared image list and the container, so it can act on both.
		thumbnail.setOnClickListener(new PhotoViewClickListener(activity, entry));
		thumbnail.setOnLongClickListener(new PhotoDeleteListener(activity, allImages, entry, container));
	}

	/**
	 * Disabled views are also dimmed to 30% opacity so the state is visible. A missing view is
	 * ignored.
	 */
	public static void setViewEnabled(int resid, Activity activity, boolean enabled) {
		final View v = activity.findViewById(resid);
		if (v != null) {
			v.setEnabled(enabled);
			v.setAlpha(enabled ? 1.0f : 0.3f);
		}
	}

	/**
	 * Checks only ancestors, not v itself. It walks up recursively until a parent is not a View,
	 * which is the case at the root of the window, and then returns false.
	 */
	public static boolean hasAncestorWithId(final int id, final View v) {
		final ViewParent parent = v.getParent();
		if (parent == null) {
			return false;
		}
		if (!(parent instanceof View)) {
			return false;
		}
		final View parentView = (View) parent;
		if (parentView.getId() == id) {
			return true;
		}
		return hasAncestorWithId(id, parentView);
	}

	/**
	 * Recurses through directories but deletes only files whose name starts with "temp".
	 * Directories themselves, and other files, are kept.
	 */
	public static void deleteTempFiles(File fileOrDirectory) {
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
			for (String child : fileOrDirectory.list()) {
				deleteTempFiles(new File(fileOrDirectory, child));
			}
		} else if (fileOrDirectory != null && fileOrDirectory.isFile() && fileOrDirectory.getName().startsWith("temp")) {
			fileOrDirectory.delete();
		}
	}

	/**
	 * Parts are added in a fixed order, and empty or null parts are skipped along with their
	 * separator. A separator is added only when something precedes it, so without a suburb the
	 * string starts with the state and no "/". For example, S, T, P, N, null, R, Y, C gives "S/T
	 * P, N, R, Y, C".
	 */
	public static String joinAddress(final String suburb, final String state, final String postCode, final String streetNo, final String unitNo, final String streetName, final String streetType,
			final String country) {
		StringBuilder address = new StringBuilder();

		if (suburb != null && !suburb.isEmpty()) {
			address.append(suburb);
		}
		if (state != null && !state.isEmpty()) {
			if (address.length() > 0)
				address.append("/");
			address.append(state);
		}
		if (postCode != null && !postCode.isEmpty()) {
			if (address.length() > 0)
				address.append(" ");
			address.append(postCode);
		}
		if (streetNo != null && !streetNo.isEmpty()) {
			if (address.length() > 0)
				address.append(", ");
			address.append(streetNo);
		}
		if (unitNo != null && !unitNo.isEmpty()) {
			if (address.length() > 0)
				address.append(", ");
			address.append(unitNo);
		}
		if (streetName != null && !streetName.isEmpty()) {
			if (address.length() > 0)
				address.append(", ");
			address.append(streetName);
		}
		if (streetType != null && !streetType.isEmpty()) {
			if (address.length() > 0)
				address.append(", ");
			address.append(streetType);
		}
		if (country != null && !country.isEmpty()) {
			if (address.length() > 0)
				address.append(", ");
			address.append(country);
		}
		return address.toString();
	}

	public static void setRatingBarValue(Activity activity, int resid, float value) {
		final RatingBar ratingBar = activity.findViewById(resid);
		applyRating(ratingBar, value);
	}

	/**
	 * A negative value hides the bar with INVISIBLE, which keeps its space in the layout.
	 * Otherwise the bar shows five stars in half-star steps.
	 */
	public static void applyRating(RatingBar ratingBar, float value) {
		if (value < 0f) {
			ratingBar.setVisibility(View.INVISIBLE);
		} else {
			ratingBar.setVisibility(View.VISIBLE);
			ratingBar.setNumStars(5);
			ratingBar.setStepSize(0.5f);
			ratingBar.setRating(value);
		}
	}

	/**
	 * EXIF data is read before decoding because the file is deleted straight after the decode,
	 * whether or not decoding succeeded. Only the 90, 180 and 270 degree orientations are
	 * corrected. Other orientation values leave the bitmap as decoded.
	 */
	public static Bitmap loadOrientedBitmap(File file) {
		ExifInterface exif = null;
		try {
			exif = file != null ? new ExifInterface(file) : null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = decodeSampledBitmap(file, 1000);
		try {
			file.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (bitmap != null && exif != null) {
			final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				bitmap = rotateBitmap(bitmap, 180f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				bitmap = rotateBitmap(bitmap, 90f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				bitmap = rotateBitmap(bitmap, 270f);
				break;
			}
		}
		return bitmap;
	}

	/**
	 * Reports through the callback in one of three ways. onCancel is used for a null context or
	 * summary, or an unknown dealership. onResult(false) is used when no warning applies.
	 * Otherwise a dialog is shown whose buttons choose the outcome.
	 */
	public static void checkStartDriveEligibility(Context ctx, DriveSummary driveSummary, boolean loanVehicle, boolean specificAlertsOnly, ResultCallback callback) {
		if (ctx == null || driveSummary == null) {
			callback.onCancel();
			return;
		}

		final ArrayList<String> errors = new ArrayList<>();
		final UserProfile user = UserProfile.loadLoggedInUser();
		final UserProfile.Dealership dealership = user.findDealership(driveSummary.getDealershipId());
		if (dealership == null) {
			callback.onCancel();
			return;
		}

		// A car status of 5 adds the sold message.
		final boolean isSold = driveSummary.getCarStatus() == 5;
		if (isSold) {
			final String msg = ctx.getString(R.string.startdrive_select_error_body_sold);
			errors.add(msg);
		}

		final Date regoExpiry = driveSummary.getCarRegoExpiryDate();
		if (regoExpiry != null && regoExpiry.before(Calendar.getInstance().getTime())) {
			final String formattedRegoExpiry = AppUtils.formatLongDate(regoExpiry);
			final String msg = String.format(ctx.getString(R.string.startdrive_select_error_body_regoexpiry), formattedRegoExpiry);
			errors.add(msg);
		} else {
			// The trade-plate option is only kept when the registration has already expired, so a
			// caller's true has no effect otherwise.
			specificAlertsOnly = false;
		}

		final Coordinate alertSettings = dealership.alertSettings;
		// The dealership's alertSettings.offsetY serves as the odometer threshold in km. A missing
		// setting or a threshold of zero disables the check, and so does a zero odometer reading.
		final float kmWarning = alertSettings != null ? alertSettings.offsetY : 0.0f;
		final float curKm = driveSummary.getCarOdometerKm();
		if (kmWarning > 0f && curKm > 0f) {
			final boolean exceeded = curKm >= kmWarning;
			if (exceeded) {
				// The threshold goes through formatDistanceKm, so the message shows it in miles
				// when the user prefers imperial units.
				final String kmWarningString = formatDistanceKm(kmWarning);
				final String msg = String.format(ctx.getString(R.string.startdrive_select_error_body_usagewarning), kmWarningString);
				errors.add(msg);
			}
		}
		final int c = errors.size();
		if (c == 0) {
			callback.onResult(false);
			return;
		}

		final String title;
		// The count picks between a singular title and a plural one that has the count filled in.
		if (c == 1) {
			title = ctx.getString(R.string.startdrive_select_error_title_usagewarning);
		} else {
			title = String.format(ctx.getString(R.string.startdrive_select_error_title_usagewarnings), c);
		}
		final StringBuilder message = new StringBuilder();
		// Each error becomes a "- " bullet. Two errors give "- A\n- B\n\n", followed by the loan
		// or test-drive question.
		message.append("- ").append(TextUtils.join("\n- ", errors)).append("\n\n");
		message.append(ctx.getString(loanVehicle ? R.string.startdrive_select_error_body_loan_message : R.string.startdrive_select_error_body_testdrive_message));

		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(false).setTitle(title).setMessage(message.toString());
		// "Yes" continues without a trade plate. The optional neutral button continues with one.
		// "No" cancels.
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				callback.onResult(false);
			}
		});
		if (specificAlertsOnly) {
			builder.setNeutralButton(R.string.trade_plate_use_body, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					callback.onResult(true);
				}
			});
		}
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				callback.onCancel();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Copies the values into a primitive array in the same order. A null list gives null and an
	 * empty list gives an empty array.
	 */
	public static int[] toIntArray(final ArrayList<Integer> values) {
		if (values == null) {
			return null;
		}
		final int c = values.size();
		final int[] result = new int[c];
		for (int i = 0; i < c; i++) {
			final int value = values.get(i);
			result[i] = value;
		}
		return result;
	}

	/**
	 * Returns km unchanged in metric mode. Otherwise it converts to miles, so 100 km becomes about
	 * 62.137.
	 */
	public static float convertDistanceUnit(float km) {
		if (UnitsPreference.isMetricUnits()) {
			return km;
		}
		return km * 0.6213712f;
	}

	/**
	 * Rounds to whole units after conversion, with ties going up, so 12.5 gives "13 km". The unit
	 * label follows the same preference as the conversion.
	 */
	public static String formatDistanceKm(float distance) {
		if (distance < 0.0f) {
			return "-";
		}
		distance = convertDistanceUnit(distance);
		int kmDistance = Math.round(distance);
		final String units = UnitsPreference.isMetricUnits() ? "km" : "miles";
		return String.format("%d %s", kmDistance, units);
	}

	/**
	 * Converts meters to km and then to the preferred unit. Up to 100 the value shows one decimal,
	 * above 100 none. The label is the caller's unit argument and is not chosen from the
	 * preference. For example, 1500 m in metric gives "1.5" plus the unit.
	 */
	public static String formatDistance(float meters, String unit) {
		if (meters < 0.0f) {
			return "-";
		}
		meters /= 1000.0f;
		meters = convertDistanceUnit(meters);
		final String fmt = meters > 100.0f ? "%.0f %s" : "%.1f %s";
		return String.format(fmt, meters, unit);
	}

	public static void saveCaptureSettings(final Context context) {
		// The document scanner's settings, stored below in the scanner's own preferences file.
		final class CameraSettings { int imageQuality; long maxImageSize; Bitmap.CompressFormat imageType;
			boolean autoCaptureEnabledByDefault, captureModeButtonEnabled, galleryEnabled, magicButtonEnabled, cropperEnabled, liveDetectionEnabled; }
		final CameraSettings settings = new CameraSettings();
		settings.imageQuality = 100;
		settings.maxImageSize = 1000000;
		settings.imageType = Bitmap.CompressFormat.JPEG;
		settings.autoCaptureEnabledByDefault = false;
		settings.captureModeButtonEnabled = false;
		settings.galleryEnabled = false;
		settings.magicButtonEnabled = false;
		settings.cropperEnabled = true;
		settings.liveDetectionEnabled = true;

		// These keys and value types must match the ones the scanner reads back.
		final SharedPreferences preferences = context.getSharedPreferences("ZDC_Shared_Preferences", Context.MODE_PRIVATE);
		final int quality = settings.imageQuality;
		// Quality is written only when it lies between 1 and 100, which keeps the valid JPEG
		// range. Otherwise any previously stored value stays.
		if (1 <= quality && quality <= 100) {
			preferences.edit().putInt("IMAGE_QUALITY_KEY", quality).apply();
		}
		final long size = settings.maxImageSize;
		preferences.edit().putLong("IMAGE_SIZE_KEY", size).apply();
		final Bitmap.CompressFormat type = settings.imageType;
		// The format is stored as its enum name, such as "JPEG", so the reader must convert it
		// back by name.
		preferences.edit().putString("IMAGE_TYPE_KEY", type.name()).apply();
		final boolean showGalleryButton = settings.galleryEnabled;
		preferences.edit().putBoolean("IS_GALLERY_ENABLED", showGalleryButton).apply();
		final boolean showMagicCropButton = settings.magicButtonEnabled;
		preferences.edit().putBoolean("IS_MAGIC_BUTTON_ENABLED", showMagicCropButton).apply();
		final boolean showCaptureModeButton = settings.captureModeButtonEnabled;
		preferences.edit().putBoolean("IS_CAPTURE_MODE_BUTTON_ENABLED", showCaptureModeButton).apply();
		final boolean createInCaptureModeByDefault = settings.autoCaptureEnabledByDefault;
		preferences.edit().putBoolean("IS_AUTO_CAPTURE_ENABLED_BY_DEFAULT", createInCaptureModeByDefault).apply();
		final boolean enableLiveDetection = settings.liveDetectionEnabled;
		preferences.edit().putBoolean("IS_LIVE_DETECTION_ENABLED", enableLiveDetection).apply();
		final boolean enableAutoCrop = settings.cropperEnabled;
		preferences.edit().putBoolean("IS_CROPPER_ENABLED", enableAutoCrop).apply();
	}

    /**
     * onResult's flag is true only when the user picks the trade-plate button. onCancel means the
     * drive should not start.
     */
    public interface ResultCallback {
        void onCancel();

        void onResult(boolean useTradePlate);
    }
}
