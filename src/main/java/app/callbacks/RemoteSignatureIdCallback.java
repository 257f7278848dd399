/*
 * Stores the remote signature id from a server reply on the signature screen, then opens the
 * signature dialog starting at index 0.
 */
package app.callbacks;

import au.com.telvito.presentation.activities.ActivitySignature;

import app.network.ApiRequest;
import app.util.AppUtils;

import org.json.JSONObject;

public final class RemoteSignatureIdCallback extends ApiRequest.ApiCallback2
{
    public final ActivitySignature signature;

    public RemoteSignatureIdCallback(final ActivitySignature sig)
    {
        signature = sig;
    }

    @Override
    public void onSuccess(final JSONObject response)
    {
        super.onSuccess(response);

        if (response == null)
            return;

        final JSONObject json = AppUtils.optJSONObject(response, "remoteSignature");

        // -1 is kept when the object or its idRemoteSignature is missing, because getLong then
        // throws and the error is ignored.
        long id = -1L;
        try {
            id = json.getLong("idRemoteSignature");
        } catch (Exception ignore) {
        }
        signature.lastLoadedId = id;

        // Any failure opening the dialog is swallowed, so the stored id is kept either way.
        try {
            ActivitySignature.showSignatureDialog(signature, 0);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onServerError(int statusCode, String message, JSONObject json)
    {
        super.onServerError(statusCode, message, json);
    }
}
