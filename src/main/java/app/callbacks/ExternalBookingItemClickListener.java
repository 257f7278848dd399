/*
 * When a booking row is tapped, records its position on ActivityExternalBooking. If a user is
 * logged in, it also sends a getExternalBookingRequest for that booking's sync id and hands the
 * reply to a UsersResponseHandler built from the activity's presenter and its context.
 */
package app.callbacks;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import au.com.telvito.presentation.activities.ActivityExternalBooking;

import app.core.BookingDrive;
import app.core.UserProfile;
import app.network.ApiRequest;
import app.network.CarListenerHub;
import app.network.UsersResponseHandler;
import app.util.ApiEnvironments;

import java.util.HashMap;

public final class ExternalBookingItemClickListener implements AdapterView.OnItemClickListener {

    public final ActivityExternalBooking activity;

    public ExternalBookingItemClickListener(ActivityExternalBooking activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        final BookingDrive drive = (BookingDrive) activity.adapter.getItem(pos);
        activity.listPosition = pos;
        final CarListenerHub presenter = activity.presenter;
        final UserProfile user = UserProfile.loadLoggedInUser();
        // With no logged-in user the tap still updates listPosition but sends no request.
        if (user != null) {
            HashMap map = new HashMap<>();
            map.put("idExternalApiDriveSync", drive.idExternalApiDriveSync);
            String url = ApiEnvironments.getBaseUrl();
            // -1 is passed where ResetPurchaseClickListener passes a dealership id.
            ApiRequest request = new ApiRequest("getExternalBookingRequest", url, map, user, -1L);
            Context context = presenter.context;
            request.execute(new UsersResponseHandler(presenter, context));
        }
    }
}
