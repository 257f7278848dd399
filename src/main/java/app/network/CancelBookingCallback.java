/*
 * After a successful CancelBooking answer, hides the progress and calls onBookingCancelled on the
 * owner's SuggestionConfig; errors keep the default dialogs.
 */
package app.network;

import android.content.Context;

import org.json.JSONObject;

/**
 * CancelBooking: a cancelled booking goes to the form's SuggestionConfig.
 */
public final class CancelBookingCallback extends ApiRequest.ApiCallback2 {
    public final RequestManager owner;

    public CancelBookingCallback(RequestManager owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject json) {
        super.onSuccess(json);
        owner.config.onBookingCancelled();
    }
}
