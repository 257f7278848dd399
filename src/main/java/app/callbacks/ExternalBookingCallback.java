/*
 * Finishes an external booking. The booked drive is built from the response's "result" object and
 * posted as a sticky BookingEvent that carries the activity's list position. The booking screen is
 * then closed.
 */
package app.callbacks;

import android.content.Context;

import au.com.telvito.presentation.activities.ActivityExternalBookingDetails;

import app.core.BookingDrive;
import events.BookingEvent;
import app.network.ApiRequest;
import app.util.AppUtils;
import org.greenrobot.eventbus.EventBus;

import org.json.JSONObject;

/**
 * Book external booking and post the resulting drive
 */
public final class ExternalBookingCallback extends ApiRequest.ApiCallback2 {

    public final ActivityExternalBookingDetails activity;

    @Override
    public final void onSuccess(JSONObject json) {
        super.onSuccess(json);
        JSONObject result = AppUtils.optJSONObject(json, "result");
        BookingDrive newDrive = new BookingDrive(result);

        EventBus.getDefault().postSticky(new BookingEvent(activity.listPosition, newDrive));
        activity.finish();
    }

    public ExternalBookingCallback(ActivityExternalBookingDetails activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onServerError(int errorCode, String errorDesc, JSONObject json) {
        // Server error -10010 only hides the progress indicator and leaves the screen open with no
        // further handling; every other code goes to the base class.
        switch (errorCode) {
            case -10010:
                hideProgress();
                break;
            default:
                super.onServerError(errorCode, errorDesc, json);
        }
    }
}
