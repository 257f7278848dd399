/*
 * Reacts to a button in one of several start drive dialogs, with actionType set at construction
 * picking the action.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.Bundle;

import au.com.telvito.presentation.activities.ActivityProfileSettings;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.util.AppUtils;

public final class StartDriveDialogClickListener implements DialogInterface.OnClickListener {
    public final int actionType;
    public final ActivityStartDrive activity;

    public StartDriveDialogClickListener(ActivityStartDrive parent, int p_type) {
        this.actionType = p_type;
        this.activity = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.actionType) {
            // Type 0 closes the screen only for a self loan; otherwise nothing happens.
            case 0:
                if (activity.isSelfLoanPurpose()) {
                    activity.finish();
                    return;
                }
                return;
            // Type 1 opens profile settings with an empty bundle and closes this screen.
            case 1:
                AppUtils.startActivitySafe(activity, ActivityProfileSettings.class, new Bundle());
                activity.finish();
                return;
            // Any other type sets tradePlateSubmitState.submitting back to false.
            default:
                activity.tradePlateSubmitState.submitting = false;
                return;
        }
    }
}
