/*
 * Opens an email chooser addressed to the drive's salesperson, whatever the drive type, and logs
 * the tap to analytics.
 */
package app.callbacks;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.util.Analytics;

public final class StaffEmailClickListener implements View.OnClickListener {
    public final ActivityDriveDetails activity;

    public StaffEmailClickListener(ActivityDriveDetails parent) {
        this.activity = parent;
    }

    @Override
    public void onClick(View v) {
		String emailAddr = activity.drive.salesPersonEmail;
		// ACTION_SENDTO with a mailto URI keeps the chooser to apps that handle email.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddr, null));
		activity.startActivity(Intent.createChooser(intent, "Send email"));
		Analytics.trackScreen(activity.screenName, "Email staff clicked");
    }
}
