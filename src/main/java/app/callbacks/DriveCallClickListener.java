/*
 * Dials the phone number of the contact for the shown drive and logs the tap to analytics.
 */
package app.callbacks;

import android.view.View;

import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.util.Analytics;

public final class DriveCallClickListener implements View.OnClickListener {
    public final ActivityDriveDetails activity;

    public DriveCallClickListener(ActivityDriveDetails parent) {
        this.activity = parent;
    }

    @Override
    public void onClick(View v) {
		String phone;
		// For drive type 3 the salesperson's number is used; every other type calls the driver's
		// number.
		if (activity.drive.driveType == 3)
			phone = activity.drive.salesPersonTelephone;
		else
			phone = activity.drive.driver.telephone;
		ActivityDriveDetails.callPhone(activity, phone);
		Analytics.trackScreen(activity.screenName, "Call driver clicked");
    }
}
