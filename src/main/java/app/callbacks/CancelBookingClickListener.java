/*
 * Dialog click handler that cancels a booking. On click it reads the drive ID from the booking
 * update screen and the dealership ID from that screen's launch intent. It puts the drive ID in a
 * parameter map and sends a CancelBooking API request as the logged-in user to the stored base
 * URL. The result goes to a CancelBookingCallback built from the screen's request manager.
 */
package app.callbacks;

import android.content.DialogInterface;

import app.base.AddBookingActivity;
import app.core.UserProfile;
import app.network.ApiRequest;
import app.network.CancelBookingCallback;
import app.network.RequestManager;
import au.com.telvito.App;
import au.com.telvito.presentation.activities.ActivityBookingUpdate;

import java.util.HashMap;

/**
 * Sends the cancel booking request for the drive being updated.
 */
public final class CancelBookingClickListener implements DialogInterface.OnClickListener {

    public final ActivityBookingUpdate activity;

    public CancelBookingClickListener(ActivityBookingUpdate activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AddBookingActivity activity = this.activity;
        RequestManager suggestionHelper = activity.suggestionHelper;
        long driveId = activity.getDriveId();
        // When the intent has no dealership_id extra, 0 is sent as the dealership ID.
        long dealershipId = this.activity.getIntent().getLongExtra("dealership_id", 0L);
        HashMap<String, Object> params = new HashMap<>();
        params.put("idDrive", driveId);
        UserProfile user = UserProfile.loadLoggedInUser();
        String baseUrl = App.instance.dataStore.getBaseUrl();
        ApiRequest request = new ApiRequest("CancelBooking", baseUrl, params, user, dealershipId);
        // The callback gets the request manager and its context, so the response is handled there
        // and not in this listener.
        request.execute(new CancelBookingCallback(suggestionHelper, suggestionHelper.context));
    }
}
