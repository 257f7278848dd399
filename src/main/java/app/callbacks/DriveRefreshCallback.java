/*
 * On a successful drive refresh, copies the activity's purchase status onto its drive, clears the
 * sold date and redraws the status and icons. It then posts the drive as a sticky EventBus event
 * keyed by the drive's index, so subscribers that register later still receive it. The response
 * body is not read.
 */
package app.callbacks;

import au.com.telvito.presentation.activities.ActivityDriveDetails;

import events.DriveUpdatedEvent;
import app.network.ApiRequest;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONObject;

/**
 * On refresh
 */
public final class DriveRefreshCallback extends ApiRequest.ApiCallback2 {

    public final ActivityDriveDetails activity;

    @Override
    public final void onSuccess(JSONObject json) {
        // Handle rest call
        activity.drive.purchaseStatus = activity.purchaseStatus;
        activity.drive.setSoldDate(null);
        activity.updatePurchaseStatus();

        ActivityDriveDetails.refreshIcons(activity);

        EventBus.getDefault().postSticky(new DriveUpdatedEvent(activity.driveIndex, activity.drive));
    }

    public DriveRefreshCallback(ActivityDriveDetails activity) {
        this.activity = activity;
    }
}
