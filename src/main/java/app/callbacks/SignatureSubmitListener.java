/*
 * Submits a remote signature request from a dialog. The text typed in the field is sent as the
 * mobile number in a createRemoteSignature call, together with the activity's signature status and
 * dealership. The response goes to RemoteSignatureIdCallback, and the dialog is closed.
 */
package app.callbacks;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import au.com.telvito.presentation.activities.ActivitySignature;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.ApiEnvironments;

import java.util.ArrayList;
import java.util.HashMap;

public final class SignatureSubmitListener implements View.OnClickListener {

    public final ActivitySignature signature;
    public final EditText noteField;
    public final AlertDialog dialog;

    @Override
    public final void onClick(View v) {
        ActivitySignature signature = this.signature;
        EditText noteField = this.noteField;
        AppCompatDialog dialog = this.dialog;
        ArrayList<?> listeners = ActivitySignature.listeners;

        String mobile = noteField.getText().toString();
        // Blank or whitespace-only input puts a "Required" error on the field and returns early,
        // so no request is sent and the dialog is not dismissed.
        if (mobile.trim().isEmpty()) {
            noteField.setError("Required");
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("driveType", signature.signatureStatus);
        params.put("idDealership", signature.dealershipId);
        // The untrimmed text is sent, so surrounding spaces reach the server as typed.
        params.put("mobileNumber", mobile);

        String method = "createRemoteSignature";
        String baseUrl = ApiEnvironments.getBaseUrl();
        UserProfile currentUser = UserProfile.loadLoggedInUser();
        long idDealership = signature.dealershipId;

        new ApiRequest(method, baseUrl, params, currentUser, idDealership).execute(new RemoteSignatureIdCallback(signature));

        dialog.dismiss();
    }

    public SignatureSubmitListener(ActivitySignature signature, EditText noteField, AlertDialog dialog) {
        this.signature = signature;
        this.noteField = noteField;
        this.dialog = dialog;
    }
}
