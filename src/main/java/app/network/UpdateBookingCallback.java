/*
 * Reuses CreateBookingCallback's handling of the booking response and overrides only its two
 * outcome hooks.
 */
package app.network;

import android.content.Context;

import org.json.JSONObject;

/** UpdateBooking: answered as CreateBooking, to the form's update hooks. */
public final class UpdateBookingCallback extends CreateBookingCallback {

    public UpdateBookingCallback(RequestManager owner, Context context) {
        super(owner, context);
    }

    /**
     * A saved update and a conflicting update go to the config's update methods instead of its
     * create methods.
     */
    @Override
    void onSaved(JSONObject json) {
        owner.config.onBookingUpdated(json);
    }

    @Override
    void onConflicts(JSONObject json) {
        owner.config.onUpdateConflicts(json);
    }
}
