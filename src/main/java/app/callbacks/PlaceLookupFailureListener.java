/*
 * Handles a failed place lookup on the start drive screen: it logs the failure, dismisses the
 * loader and calls updateAddressFields with requestMap and null in place of a found place.
 */
package app.callbacks;

import android.util.Log;

import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.base.PagedActivity;
import app.util.AppUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;

public final class PlaceLookupFailureListener implements OnFailureListener {
    public final int actionType;
    public final ActivityStartDrive activity;

    public PlaceLookupFailureListener(ActivityStartDrive parent, int p_type) {
        this.actionType = p_type;
        this.activity = parent;
    }

    @Override
    public void onFailure(Exception e) {
        // Both branches log and recover the same way. Only actionType 0 also sets loaderDialog to
        // null after dismissing it; any other value leaves the field holding the dismissed dialog.
        switch (this.actionType) {
            case 0:
                // An ApiException also puts its status code in the log line, ahead of the message.
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException)e;
                    Log.e(PagedActivity.TAG, "Place not found: " + apiException.getStatusCode() + " " + apiException.getLocalizedMessage());
                } else {
                    Log.e(PagedActivity.TAG, "Place not found: " + e.getLocalizedMessage());
                }
                AppUtils.dismissDialog(this.activity.loaderDialog);
                this.activity.loaderDialog = null;
                // null stands where a found place would go, so the address fields are updated with
                // no lookup result.
                this.activity.updateAddressFields(this.activity.requestMap, null);
                return;
            default:
                if (e instanceof ApiException) {
                    ApiException apiException2 = (ApiException)e;
                    Log.e(PagedActivity.TAG, "Place not found: " + apiException2.getStatusCode() + " " + apiException2.getLocalizedMessage());
                } else {
                    Log.e(PagedActivity.TAG, "Place not found: " + e.getLocalizedMessage());
                }
                AppUtils.dismissDialog(this.activity.loaderDialog);
                this.activity.updateAddressFields(this.activity.requestMap, null);
                return;
        }
    }
}
