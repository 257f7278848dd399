package app.network;

import android.content.Context;

import org.json.JSONObject;

/**
 * CreateBooking: the saved booking, the conflicts (-10035) or a server that can't be reached go
 * to the form's SuggestionConfig; other errors show their message and keep the form.
 */
public class CreateBookingCallback extends ApiRequest.ApiCallback2 {
    public final RequestManager owner;

    public CreateBookingCallback(RequestManager owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject json) {
        super.onSuccess(json);
        onSaved(json);
    }

    @Override
    public void onServerError(int code, String message, JSONObject json) {
        if (code == -10035) {
            hideProgress();
            onConflicts(json);
        } else {
            super.onServerError(code, message, json);
        }
    }

    @Override
    public void onConnectionError(String message) {
        hideProgress();
        owner.config.onError("Connection error to the server", message);
    }

    void onSaved(JSONObject json) {
        owner.config.onBookingCreated(json);
    }

    void onConflicts(JSONObject json) {
        owner.config.onCreateConflicts(json);
    }
}
