/*
 * Calls the drive's salesperson and logs the tap; unlike DriveCallClickListener, it uses the
 * salesperson's number for every drive type.
 */
package app.callbacks;

import android.view.View;

import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.util.Analytics;

public final class StaffCallClickListener implements View.OnClickListener {
    public final ActivityDriveDetails activity;

    public StaffCallClickListener(ActivityDriveDetails parent) {
        this.activity = parent;
    }

    @Override
    public void onClick(View v) {
		ActivityDriveDetails.callPhone(activity, activity.drive.salesPersonTelephone);
		Analytics.trackScreen(activity.screenName, "Call staff clicked");
    }
}
