/*
 * On click, sends a resetSoldCar request for the activity's drive, tagged with the logged-in user
 * and the drive's dealership id, and lets DriveRefreshCallback handle the reply. The analytics
 * event is tracked as soon as the request is started, before any result arrives.
 */
package app.callbacks;

import android.view.View;

import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.Analytics;
import app.util.ApiEnvironments;

import java.util.HashMap;

public final class ResetPurchaseClickListener implements View.OnClickListener {
    public final ActivityDriveDetails activity;

    public ResetPurchaseClickListener(ActivityDriveDetails activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        HashMap map = new HashMap<>();
        map.put("idDrive", activity.drive.idDrive);
        String url = ApiEnvironments.getBaseUrl();
        UserProfile user = UserProfile.loadLoggedInUser();
        long dealershipId = activity.drive.dealershipId;
        new ApiRequest("resetSoldCar", url, map, user, dealershipId).execute(new DriveRefreshCallback(activity));
        Analytics.trackScreen(activity.screenName, "Reset purchase status clicked");
    }
}
