/*
 * Marks the activity's drive as sold from a successful response, taking the sold type and date
 * from the soldCarType and soldDate fields. It then refreshes the purchase status and icons and
 * posts the updated drive as a sticky EventBus event for its index.
 */
package app.callbacks;

import au.com.telvito.presentation.activities.ActivityDriveDetails;

import events.DriveUpdatedEvent;
import app.network.ApiRequest;
import app.util.AppUtils;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONObject;

/**
 * On sold
 */
public final class DriveSoldCallback extends ApiRequest.ApiCallback2 {

    public final ActivityDriveDetails activity;

    @Override
    public final void onSuccess(JSONObject json) {
        // Handle rest call
        activity.drive.purchaseStatus = AppUtils.optString(json, "soldCarType");
        String soldDate = AppUtils.optString(json, "soldDate");
        activity.drive.setSoldDate(soldDate);
        activity.updatePurchaseStatus();

        ActivityDriveDetails.refreshIcons(activity);

        EventBus.getDefault().postSticky(new DriveUpdatedEvent(activity.driveIndex, activity.drive));
    }

    public DriveSoldCallback(ActivityDriveDetails activity) {
        this.activity = activity;
    }
}
