/*
 * API callback for the end drive screen. On success it reads the drive and the field definitions
 * from the response and rebuilds the driver documents form from the fields still relevant at the
 * end of a drive. It then updates field visibility and fills the form with the drive's saved
 * values. Any connection, parse or server failure goes to showServerUnreachable. That method hides
 * the progress indicator and shows an error dialog whose button finishes the screen through
 * retryListener.
 */
package app.callbacks;

import android.content.Context;

import app.model.trip.AdditionalDriveInfo;
import app.model.trip.DriveInfoField;
import app.network.ApiRequest;
import app.util.Analytics;
import app.util.AppUtils;
import app.util.FormViews;
import au.com.telvito.presentation.activities.ActivityEndDrive;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Rebuilds the end drive form from the server response and reports when the server cannot be reached.
 */
public final class DriveEndRequestCallback extends ApiRequest.ApiCallback2 {

    public final ActivityEndDrive drive;
    /**
     * Kind 2 makes a click on the error dialog finish the drive screen held by this callback.
     */
    public DialogActionListener retryListener = new DialogActionListener(this, 2);

    public DriveEndRequestCallback(ActivityEndDrive drive, Context ctx) {
        super(ctx);
        this.drive = drive;
    }

    @Override
    public void onSuccess(JSONObject response) {
        super.onSuccess(response);

        JSONObject driveJson = AppUtils.optJSONObject(response, "drive");
        // Without a drive object, nothing is parsed and the existing form and requirements stay as
        // they are.
        if (driveJson == null) {
            return;
        }
        
        ActivityEndDrive middleware = drive;
        // Field definitions come from the top level of the response, while the field values come
        // from inside the drive object.
        middleware.requirements = AdditionalDriveInfo.parseAll(
                AppUtils.optJSONArray(response, "additionalDriveInfoFields")
        );

        //Rebuild the form from the filtered field definitions
        FormViews.buildForm(
                middleware,
                middleware.driverDocumentsLayout,
                middleware.requirements.stream().filter(
                        /* Filter out what is not required at the end. */
                        (AdditionalDriveInfo field) -> field.requiredApp || field.requiredReport || !field.hasValue()
                ).collect(Collectors.toCollection(ArrayList::new)),
                middleware.photoCoordinator,
                middleware.permissionHandler,
                null,
                null,
                middleware.getDriveType()
        );
        // Visibility is computed against the full requirements list, not the filtered list used to
        // build the form.
        FormViews.updateVisibility(middleware.driverDocumentsLayout, middleware.requirements, null, middleware.getDriveType());
        ArrayList<DriveInfoField> fields = DriveInfoField.parseAll(AppUtils.optJSONArray(driveJson, "additionalDriveInfo"));
        // Values are applied only after buildForm has created the views they are written into.
        FormViews.applyFieldValues(fields, middleware.driverDocumentsLayout, middleware.requirements);
    }

    @Override
    public void onConnectionError(String error) {
        showServerUnreachable();
    }

    @Override
    public void onInvalidResponse() {
        showServerUnreachable();
    }

    @Override
    public void onServerError(int statusCode, String reason, JSONObject json) {
        showServerUnreachable();
    }

    public final void showServerUnreachable() {
        hideProgress();
        AppUtils.createOkDialogWithListener(drive, "Error connecting to server", "Server is not reachable.", retryListener).show();
        Analytics.trackScreen(drive.screenName, "Failed because server is not reachable");
    }

}
