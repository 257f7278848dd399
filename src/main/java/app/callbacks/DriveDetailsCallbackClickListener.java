/*
 * On click, shows the activity's existing alertDialog if there is one; only when none exists does
 * it ask the UserQueryService to load the users for the drive's dealership.
 */
package app.callbacks;

import android.view.View;

import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.network.UserQueryService;

public final class DriveDetailsCallbackClickListener implements View.OnClickListener {
    public final ActivityDriveDetails activity;
    public final UserQueryService callback;

    public DriveDetailsCallbackClickListener(ActivityDriveDetails activity, UserQueryService callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        if (activity.alertDialog != null) activity.alertDialog.show();
        else callback.loadUsers(activity.drive.dealershipId);
    }
}
