/*
 * Opens an email app chooser addressed to the drive's contact and logs the tap to analytics.
 */
package app.callbacks;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.util.Analytics;

public final class DriveEmailClickListener implements View.OnClickListener {
    public final ActivityDriveDetails activity;

    public DriveEmailClickListener(ActivityDriveDetails parent) {
        this.activity = parent;
    }

    @Override
    public void onClick(View v) {
		String emailAddr;
		Intent intent;
		// Drive type 3 uses the salesperson's address; any other type uses the driver's.
		if (activity.drive.driveType == 3)
			emailAddr = activity.drive.salesPersonEmail;
		else
			emailAddr = activity.drive.driver.email;
		// ACTION_SENDTO with a mailto URI keeps the chooser to apps that handle email.
		intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddr, null));
		activity.startActivity(Intent.createChooser(intent, "Send email"));
		Analytics.trackScreen(activity.screenName, "Email driver clicked");
    }
}
