/*
 * Handles the server reply when polling for a remote signature. A missing image reopens the
 * signature dialog with the index raised by one. A JPEG image is decoded from Base64 and shown in
 * place of the signature pad, and any other image type prompts the user to update the app.
 */
package app.callbacks;

import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivitySignature;
import app.network.ApiRequest;
import app.util.AppUtils;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONObject;

@Instrumented
public final class RemoteSignatureCallback extends ApiRequest.ApiCallback2
{
    public final ActivitySignature signature;
    public final int index;

    public RemoteSignatureCallback(final ActivitySignature signature,
                                   final ActivitySignature activity,
                                   final int index)
    {
        // The activity goes to the base callback, while signature is the screen this callback
        // changes; callers may pass the same instance for both.
        super(activity);
        this.signature = signature;
        this.index = index;
    }

    @Override
    public void onSuccess(final JSONObject response)
    {
        super.onSuccess(response);

        if (response == null)
            return;

        final JSONObject signObject = AppUtils.optJSONObject(response, "remoteSignature");
        AppUtils.optString(signObject, "signTimestamp");
        String imageType = AppUtils.optString(signObject, "imageType");
        String imageData = AppUtils.optString(signObject, "imageData");

        if (TextUtils.isEmpty(imageData)) {
            // Each empty reply passes the next index on, so a chain starting from 0 passes 3 on
            // its third empty reply.
            ActivitySignature.showSignatureDialog(signature, index + 1);
        }
        else {
            //Check image are valid and set signature to panel
            if (imageType.equals("jpeg"))
            {
                try {
                    final byte[] imgByteArray = android.util.Base64.decode(imageData, android.util.Base64.DEFAULT);
                    // The decoded image is kept in savedBitmap, and the image view takes the pad's
                    // place; the pad is INVISIBLE rather than GONE, so it keeps its layout space.
                    signature.savedBitmap = BitmapFactoryInstrumentation.decodeByteArray(imgByteArray, 0, imgByteArray.length);
                    signature.remoteSignatureView.setVisibility(View.VISIBLE);
                    signature.signaturePad.setVisibility(View.INVISIBLE);
                    signature.remoteSignatureView.setImageBitmap(signature.savedBitmap);

                    signature.dealershipLogo.setImageResource(R.drawable.bg_remote_signature);
                } catch (final Exception e) {
                    // A Base64 decode error is only printed; because decoding comes first, the
                    // views are left as they were.
                    e.printStackTrace();
                }
            } else
                AppUtils.createOkDialog(signature, "Error!", "Please update your application to use this feature!").show();
        }
    }

    @Override
    public void onServerError(int statusCode, String message, JSONObject json)
    {
        super.onServerError(statusCode, message, json);
    }
}
