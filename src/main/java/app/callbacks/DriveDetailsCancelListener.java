/*
 * When a dialog is cancelled, passes the date in the shared dateHolder array to the activity's
 * updateEndTimestamp, but only if the shared cancelFlag slot is already true. Other listeners that
 * hold the same array instances fill both arrays.
 */
package app.callbacks;

import android.content.DialogInterface;

import au.com.telvito.presentation.activities.ActivityDriveDetails;

import java.util.Date;

public final class DriveDetailsCancelListener implements DialogInterface.OnCancelListener {
    public final ActivityDriveDetails activity;
    public final boolean[] cancelFlag;
    public final Date[] dateHolder;

    public DriveDetailsCancelListener(ActivityDriveDetails activity, boolean[] cancelFlag, Date[] dateHolder) {
        this.activity = activity;
        this.cancelFlag = cancelFlag;
        this.dateHolder = dateHolder;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (cancelFlag[0]) activity.updateEndTimestamp(dateHolder[0]);
    }
}
