/*
 * Requests a remote signature when its dialog is answered, whichever button is pressed. It sends a
 * getRemoteSignature call with the activity's last loaded signature id and dealership. The result
 * goes to a RemoteSignatureCallback for the stored position, and the dialog is dismissed.
 */
package app.callbacks;

import android.content.DialogInterface;

import au.com.telvito.presentation.activities.ActivitySignature;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.ApiEnvironments;

import java.util.ArrayList;
import java.util.HashMap;

public final class SignatureRetrieveDialogListener implements DialogInterface.OnClickListener {

    public final ActivitySignature signature;
    public final int position;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ActivitySignature signature = this.signature;
        int position = this.position;
        ArrayList<?> listeners = ActivitySignature.listeners;

        HashMap<String, Object> params = new HashMap<>();
        // lastLoadedId is read at click time, so a value changed after this listener was created
        // is the one that gets sent.
        params.put("idRemoteSignature", signature.lastLoadedId);
        params.put("idDealership", signature.dealershipId);

        String method = "getRemoteSignature";
        String baseUrl = ApiEnvironments.getBaseUrl();
        UserProfile currentUser = UserProfile.loadLoggedInUser();
        long idDealership = signature.dealershipId;

        new ApiRequest(method, baseUrl, params, currentUser, idDealership).execute(new RemoteSignatureCallback(signature, signature, position));

        dialog.dismiss();
    }

    public SignatureRetrieveDialogListener(ActivitySignature signature, int position) {
        this.signature = signature;
        this.position = position;
    }
}
