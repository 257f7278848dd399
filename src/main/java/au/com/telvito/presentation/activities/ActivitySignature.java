/*
 * Collects a signature, either drawn on a DrawPad or supplied as a remote bitmap, and hands it to
 * every SignatureListener in the static listeners list on accept or on back. On first launch the
 * settings come from a sticky SavedState event on the EventBus. After recreation they come from
 * the Bundle written by onSaveInstanceState, with the pad path rebuilt into a SignatureRenderer.
 * updateViews shows the pad and the dealership logo cached in internal storage, which
 * loadDealershipLogo downloads when it is missing, and the verbal-or-remote button opens dialogs
 * whose outcomes are handled by listener classes.
 */
package au.com.telvito.presentation.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.widgets.DrawPad;

import app.base.BaseActivity;
import app.callbacks.ConfirmDialogClickListener;
import app.callbacks.DialogActionListener;
import app.callbacks.SignatureDialogClickListener;
import app.callbacks.SignatureRetrieveDialogListener;
import app.callbacks.SignatureSubmitListener;
import app.core.SignatureRenderer;
import app.core.UserProfile;
import app.draw.RecordingPath;
import applock.DismissClickListener;
import app.network.ApiRequest;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import cz.msebera.android.httpclient.HttpResponse;

import org.greenrobot.eventbus.EventBus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@Instrumented
public class ActivitySignature extends BaseActivity implements
        View.OnClickListener {

    /**
     * Static, so it is shared across instances and kept after this activity finishes. Both accept
     * and back iterate it, and this class never removes entries.
     */
    public static ArrayList<SignatureListener> listeners = new ArrayList<SignatureListener>();

    public ImageView dealershipLogo;
    public ImageView remoteSignatureView;

    public DrawPad signaturePad;

    /**
     * Only the value 3 is checked here: it hides the verbal-or-remote button. The value survives
     * recreation through the Bundle.
     */
    public int signatureStatus;
    public String driverMobile;
    public String title;
    public boolean verbalAllowed;
    public boolean remoteSigningAllowed;

    public long dealershipId;
    /**
     * When non-null it takes precedence over the pad: the pad is hidden, and listeners receive
     * this bitmap with a null renderer.
     */
    public Bitmap savedBitmap;
    public SignatureRenderer signatureData = null;

    /**
     * Class to store event properties.
     */
    public static final class SavedState {
        /**
         * Copied field by field into the activity in onCreate on first launch. The empty-string
         * defaults give driverMobile and title a value when the sender leaves them unset.
         */
        public int status;
        public long dealershipId;
        public boolean verbalSigning, remoteSigning;
        public Bitmap signatureBitmap;
        public SignatureRenderer signatureData = null;
        public String driverMobile = "";
        public String title = "";
    }

    public long lastLoadedId = -1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        if (savedInstanceState == null) {
            // A sticky SavedState must already be on the default bus when this activity first
            // starts, because its fields are read here without a check.
            SavedState state = EventBus.getDefault().getStickyEvent(
                    SavedState.class);
            signatureStatus = state.status;
            dealershipId = state.dealershipId;
            verbalAllowed = state.verbalSigning;
            remoteSigningAllowed = state.remoteSigning;
            savedBitmap = state.signatureBitmap;
            signatureData = state.signatureData;
            driverMobile = state.driverMobile;
            title = state.title;

            // drop all sticky events
            // The collection is cleared only after SavedState has been read, so this screen's own
            // state is used before it is dropped.
            EventBus.getDefault().removeAllStickyEvents();

        } else {
            // On recreation every setting, and the pad's path and canvas size, come back from the
            // state that onSaveInstanceState kept.
            signatureStatus = savedInstanceState.getInt("KEY_SIGNATURE_STATUS");
            dealershipId = savedInstanceState.getLong("KEY_DEALERSHIP_ID");
            verbalAllowed = savedInstanceState.getBoolean("KEY_VERBAL_SIGNING");
            remoteSigningAllowed = savedInstanceState.getBoolean("KEY_REMOTE_SIGNING");
            savedBitmap = savedInstanceState.getParcelable("KEY_SIGNATURE_BITMAP");
            driverMobile = savedInstanceState.getString("KEY_DRIVER_MOBILE");
            title = savedInstanceState.getString("KEY_TITLE");
            // The renderer is rebuilt from the stored pad path and canvas size, with 0 for a
            // missing size. The path itself may be absent, which updateViews checks before
            // replaying it.
            signatureData = new SignatureRenderer(
                    (RecordingPath) savedInstanceState.getSerializable("KEY_SIGNATURE_PATH"),
                    savedInstanceState.getInt("KEY_SIGNATURE_CANVAS_WIDTH", 0),
                    savedInstanceState.getInt("KEY_SIGNATURE_CANVAS_HEIGHT", 0));
        }

        dealershipLogo = (ImageView) findViewById(R.id.ivDealershipLogo);
        remoteSignatureView = (ImageView) findViewById(R.id.ivRemoteSignature);
        signaturePad = (DrawPad) findViewById(R.id.drawPadSignature);


        AppUtils.setTextViewText(this, R.id.actionbar_title, title);

        findViewById(R.id.actionbar_righticon).setVisibility(View.GONE);

        /* Buttons */
        this.findViewById(R.id.signature_accept_btn).setOnClickListener(this);
        this.findViewById(R.id.signature_clear_btn).setOnClickListener(this);

        // A supplied bitmap replaces the pad. INVISIBLE keeps the pad's layout space, and the logo
        // area shows the remote-signature background. updateViews is skipped, so neither a stored
        // path nor the dealership logo is loaded.
        if (savedBitmap != null) {
            remoteSignatureView.setVisibility(View.VISIBLE);
            signaturePad.setVisibility(View.INVISIBLE);

            remoteSignatureView.setImageBitmap(savedBitmap);
            dealershipLogo.setImageResource(R.drawable.bg_remote_signature);
        } else
            updateViews();

        Button verbalOrRemoteButton = (Button) findViewById(R.id.verbal_or_remote_btn);
        verbalOrRemoteButton.setOnClickListener(this);




        // The label names whichever modes are allowed. With neither mode allowed it keeps its
        // layout text and is hidden, as it also is whenever signatureStatus is 3.
        if (verbalAllowed && remoteSigningAllowed) {
            verbalOrRemoteButton.setText(R.string.verbal_or_remote);
        } else if (verbalAllowed) {
            verbalOrRemoteButton.setText(R.string.verbal_authority);
        } else if (remoteSigningAllowed) {
            verbalOrRemoteButton.setText(R.string.remote_sign);
        }
        verbalOrRemoteButton.setVisibility((verbalAllowed || remoteSigningAllowed)
                && signatureStatus != 3 ? View.VISIBLE
                : View.INVISIBLE);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_SIGNATURE_STATUS", signatureStatus);
        outState.putLong("KEY_DEALERSHIP_ID", dealershipId);
        outState.putBoolean("KEY_VERBAL_SIGNING", verbalAllowed);
        outState.putBoolean("KEY_REMOTE_SIGNING", remoteSigningAllowed);
        outState.putParcelable("KEY_SIGNATURE_BITMAP", savedBitmap);
        outState.putString("KEY_DRIVER_MOBILE", driverMobile);
        outState.putString("KEY_TITLE", title);
        // The live pad path and canvas size are saved rather than signatureData, so strokes drawn
        // since launch survive recreation.
        outState.putSerializable("KEY_SIGNATURE_PATH", signaturePad.getPath());
        outState.putInt("KEY_SIGNATURE_CANVAS_WIDTH", signaturePad.getCanvasWidth());
        outState.putInt("KEY_SIGNATURE_CANVAS_HEIGHT", signaturePad.getCanvasHeight());
    }

    /**
     * Back reports the current signature as accept does, but through onBackPressedWithSignature
     * and without the empty-pad check. The bitmap wins when present; otherwise a renderer is built
     * from whatever is on the pad, even an empty path.
     */
    @Override
    public final void onBackPressed() {
        // Called when back press.
        if (savedBitmap != null) {
            for (SignatureListener listener : listeners) {
                listener.onBackPressedWithSignature(null, savedBitmap);
            }
        } else {
            signatureData = new SignatureRenderer(
                    signaturePad.getPath(),
                    signaturePad.getCanvasWidth(),
                    signaturePad.getCanvasHeight()
            );
            for (SignatureListener listener : listeners) {
                listener.onBackPressedWithSignature(signatureData, null);
            }
        }
        super.onBackPressed();
    }

    /**
     * Switches to drawing mode: it shows the pad, removes the remote view, assigns any stored path
     * to the pad and replays it, then loads the cached logo.
     */
    public final void updateViews() {
        signaturePad.setVisibility(View.VISIBLE);
        remoteSignatureView.setVisibility(View.GONE);

        if (signatureData != null
                && signatureData.path != null) {
            signaturePad.setPath(signatureData.path);
            signatureData.path.replaySegments();
        }

        Bitmap logoBitmap = null;

        try {
            // The file name includes the logo version. A missing or unreadable file raises
            // IOException, which is ignored and leaves the logo hidden; any other failure is
            // reported to NewRelic.
            String fileName = logoFileName(dealershipId);
            FileInputStream in = App.instance.openFileInput(fileName);
            Bitmap decoded = BitmapFactoryInstrumentation.decodeStream(in);
            in.close();
            logoBitmap = decoded;
        } catch (IOException e) {
        } catch (Exception e) {
            NewRelic.recordHandledException(e);
        }

        if (logoBitmap == null) {
            this.dealershipLogo.setVisibility(View.INVISIBLE);
        } else {
            // Rotate non-null logo
            this.dealershipLogo.setImageBitmap(AppUtils
                    .rotateBitmap(logoBitmap, 90.0F));
            this.dealershipLogo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes sure the dealership's logo file is cached. Nothing happens for an unknown dealership,
     * a logoVersion below 1, or when the current version's file already decodes; otherwise a
     * dealershipLogo request is sent and its body is written to that file. Because the name
     * carries the version (dealership 42 at version 3 uses dealership_logo_42_v3), a version bump
     * leaves the old file unused and triggers a new download.
     */
    public static void loadDealershipLogo(long dealershipId) {
        final UserProfile user = UserProfile.loadLoggedInUser();
        UserProfile.Dealership dealership = user
                .findDealership(dealershipId);
        if (dealership == null)
            return;
        if (dealership.logoVersion < 1)
            return;
        Bitmap b = null;

        try {
            String fileName = logoFileName(dealershipId);
            FileInputStream in = App.instance.openFileInput(fileName);
            Bitmap decoded = BitmapFactoryInstrumentation.decodeStream(in);
            in.close();
            b = decoded;
        } catch (IOException e) {
        } catch (Exception e) {
            NewRelic.recordHandledException(e);
        }
        if (b != null) {
            return;
        }

        // Final copy captured by the anonymous callback. The file name is computed again when the
        // response arrives, from the profile as it is at that time.
        final long _dealershipId = dealershipId;

        HashMap<String, String> params = new HashMap<String, String>();
        ApiRequest dealershipLogoRequest = new ApiRequest("dealershipLogo",
                ApiEnvironments.getBaseUrl(), params,
                user, dealershipId);
        dealershipLogoRequest.execute(new ApiRequest.ApiCallback2() {

            @Override
            public boolean isRetryable() {
                return false;
            }

            @Override
            public void onResponse(HttpResponse response) {

                // A null response writes nothing, so the next call finds no decodable file and
                // requests the logo again.
                if (response == null) {
                    return;
                }
                String fileName = logoFileName(_dealershipId);
                try {
                    FileOutputStream outputStream = App.instance.openFileOutput(
                            fileName, Context.MODE_PRIVATE);
                    // The whole response body is streamed into a private app file; IOException is
                    // ignored and other errors are reported to NewRelic.
                    response.getEntity().writeTo(outputStream);
                    outputStream.close();

                } catch (IOException e) {
                } catch (Exception e) {
                    NewRelic.recordHandledException(e);
                }
            }
        });
    }

    /**
     * Both answers are handled outside this class: Yes by DialogActionListener, given this
     * activity and 5, and No by ConfirmDialogClickListener, given 3.
     */
    public final void showVerbalConfirmation() {
        AppUtils.createYesNoDialog(ActivitySignature.this,
                getString(R.string.verbal_confirmation_alert_title),
                getString(R.string.verbal_confirmation_alert),
                new DialogActionListener(ActivitySignature.this, 5),
                new ConfirmDialogClickListener(3)).show();
    }

    public final void showRemoteRequestDialog() {

        // Numeric input prefilled with the last known driver mobile, or left empty when there is
        // none.
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setHint("Driver Mobile Number");
        et.setText(driverMobile == null ? "" : driverMobile);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(et);

        // The positive button is created with no listener and replaced after show(), because
        // getButton only returns it once the dialog is shown. A listener set directly on the
        // Button does not dismiss the dialog automatically, so SignatureSubmitListener receives
        // the dialog and decides when to close it.
        final androidx.appcompat.app.AlertDialog ad = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_about).setCancelable(true)
                .setTitle(getString(R.string.remote_signature_request_title))
                .setMessage(getString(R.string.remote_signature_request_msg))
                .setView(linearLayout)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel),
                        new DismissClickListener(6)).create();

        ad.show();

        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new SignatureSubmitListener(this, et, ad));
    }

    /**
     * Picks its texts by action: 0 uses the check title and message, and any other value uses the
     * not-signed-yet pair. Proceed passes the same action to SignatureRetrieveDialogListener;
     * Cancel uses SignatureDialogClickListener with 1.
     */
    public static void showSignatureDialog(ActivitySignature signature, final int action) {
        String title = action == 0 ? signature.getString(R.string.remote_signature_check_title)
                : signature.getString(R.string.remote_signature_not_signed_yet);

        String message = action == 0 ? signature.getString(R.string.remote_signature_check_msg)
                : signature.getString(R.string.remote_signature_check_msg_not_signed_yet);

        AlertDialog.Builder builder = new AlertDialog.Builder(signature)
                .setCancelable(true)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(signature.getString(R.string.proceed),
                        new SignatureRetrieveDialogListener(signature, action))
                .setNegativeButton(signature.getString(R.string.cancel),
                        new SignatureDialogClickListener(signature, 1));

        builder.show();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.verbal_or_remote_btn) {
            // With both modes allowed, a three-item list (verbal, remote, cancel) is shown and the
            // pick is handled by SignatureDialogClickListener with 0. With one mode allowed, its
            // dialog opens directly; with none, nothing happens.
            if (verbalAllowed && remoteSigningAllowed) {
                String[] mode = {
                        getString(R.string.verbal_authority),
                        getString(R.string.remote_sign),
                        getString(R.string.cancel)};
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                        ActivitySignature.this);
                builder.setTitle(getString(R.string.verbal_or_remote_alert_title))
                        .setItems(mode,
                                new SignatureDialogClickListener(ActivitySignature.this, 0));
                builder.show();
            } else if (verbalAllowed) {

                showVerbalConfirmation();

            } else if (remoteSigningAllowed) {
                showRemoteRequestDialog();

            }
        } else if (i == R.id.signature_clear_btn) {
            // clear signaturePad
            signaturePad.path.reset();
            signaturePad.invalidate();
            // Dropping the bitmap and data, then calling updateViews, turns a remote-signature
            // screen back into an empty pad. The remote background is replaced by the dealership
            // logo, or hidden when no logo is cached.
            savedBitmap = null;
            signatureData = null;
            updateViews();
        } else if (i == R.id.signature_accept_btn) {
            // hands the latest signature to the listeners before
            // closing
            if (savedBitmap != null) {
                notifyListeners(null, savedBitmap);
                finish();
            } else {

                // Only a drawn path is checked for emptiness; a supplied bitmap is accepted as it
                // is in the branch above.
                if (signaturePad.getPath().isEmpty()) {
                    AppUtils.createOkDialog(ActivitySignature.this,
                            "The signature pad has not been signed",
                            "Please sign before proceeding.").show();
                    return ;
                }

                // Pairs the pad path with the pad's canvas width and height at the moment of
                // acceptance.
                signatureData = new SignatureRenderer(
                        signaturePad.getPath(),
                        signaturePad.getCanvasWidth(),
                        signaturePad.getCanvasHeight()
                );

                notifyListeners(signatureData, null);
                finish();
            }
        }
    }

    /**
     * Calls onSignatureAccepted on every registered listener in list order.
     */
    public static void notifyListeners(SignatureRenderer signatureData,
                                       Bitmap savedBitmap) {
        for (SignatureListener listener : listeners) {
            listener.onSignatureAccepted(signatureData, savedBitmap);
        }
    }

    /**
     * Looks the dealership up in the logged-in user's profile and returns an empty name when it is
     * not found.
     */
    public static String logoFileName(long dealershipId) {
        UserProfile user = UserProfile.loadLoggedInUser();
        UserProfile.Dealership dealership = user
                .findDealership(dealershipId);
        if (dealership == null)
            return "";
        return String.format("dealership_logo_%d_v%d", dealershipId,
                dealership.logoVersion);
    }

    /**
     * The calls made in this class always pass exactly one non-null argument: a SignatureRenderer
     * for a drawn signature or a Bitmap for a supplied one.
     */
    public interface SignatureListener {
        void onSignatureAccepted(SignatureRenderer signatureData,
                                 Bitmap savedBitmap);

        void onBackPressedWithSignature(SignatureRenderer signatureData,
                                        Bitmap savedBitmap);
    }
}
