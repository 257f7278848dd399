/*
 * Handles the reply to a drive details request on the drive details screen. Every outcome first
 * dismisses the loading dialog. Errors show an alert, and cancelling closes the screen. On success
 * the driver's two review ratings are copied into the shown drive, and rows are added for the
 * extra drive and vehicle info fields.
 */
package app.callbacks;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.core.DriveInfo;
import app.draw.LoaderDialog;
import app.model.trip.DriveInfoField;
import app.network.ApiRequest.ApiCallback2;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriveDetailsResponseHandler extends ApiCallback2 {
    public final ActivityDriveDetails activity;
    /**
     * Loader shown while the request runs; each outcome below dismisses it.
     */
    public final LoaderDialog progressDialog;

    public DriveDetailsResponseHandler(ActivityDriveDetails parent, LoaderDialog dialog) {
        this.activity = parent;
        this.progressDialog = dialog;
    }

    @Override
    public void onConnectionError(String error) {
		AppUtils.dismissDialog(progressDialog);
		ActivityDriveDetails.showAlert(activity, "Connection error to the server", error);
    }

    @Override
    public void onInvalidResponse() {
		AppUtils.dismissDialog(progressDialog);
		ActivityDriveDetails.showAlert(activity, "Invalid response from the server", "Please check your network connection");
    }

    @Override
    public void onSuccess(JSONObject jResponse) {
		AppUtils.dismissDialog(progressDialog);
		JSONArray detailsArray = AppUtils.optJSONArray(jResponse, "results");
		// Only a reply with exactly one result is used. A missing results array, zero results or
		// more than one leaves the screen unchanged. So does a parse that does not yield exactly
		// one DriveInfo.
		if (detailsArray != null && detailsArray.length() == 1) {
			ArrayList<DriveInfo> results = DriveInfo.fromJsonArray(detailsArray);
			if (results.size() != 1) {
				return;
			}
			DriveInfo driveInfo = results.get(0);
			// Only the two review ratings are copied onto the activity's drive, which are then
			// shown in the vehicle and sales rating bars.
			activity.drive.driver.carReviewStars = driveInfo.driver.carReviewStars;
			activity.drive.driver.salesPersonReviewStars = driveInfo.driver.salesPersonReviewStars;
			AppUtils.setRatingBarValue(activity, R.id.drive_field_vehicle_rating, activity.drive.driver.carReviewStars);
			AppUtils.setRatingBarValue(activity, R.id.drive_field_sales_rating, activity.drive.driver.salesPersonReviewStars);
			JSONObject firstObj = AppUtils.getJSONObjectAt(detailsArray, 0);
			JSONArray additionalObj = AppUtils.optJSONArray(firstObj, "additionalDriveInfo");
			ArrayList<DriveInfoField> infoArray = DriveInfoField.parseAll(additionalObj);
			// The same additionalDriveInfo list is passed twice, with 0 for the driver container
			// and 1 for the drive container.
			ActivityDriveDetails.addDriveLegRows(activity, infoArray, activity.driverFieldsContainer, 0);
			ActivityDriveDetails.addDriveLegRows(activity, infoArray, activity.driveFieldsContainer, 1);
			firstObj = AppUtils.getJSONObjectAt(detailsArray, 0);
			// Vehicle info is read from the same first result, and its rows go to the vehicle
			// container with -1.
			additionalObj = AppUtils.optJSONArray(firstObj, "additionalVehicleInfo");
			infoArray = DriveInfoField.parseAll(additionalObj);
			ActivityDriveDetails.addDriveLegRows(activity, infoArray, activity.vehicleFieldsContainer, -1);
		}
    }

    @Override
    public void onServerError(int errorCode, String errorMsg, JSONObject jErrorObj) {
        super.onServerError(errorCode, errorMsg, jErrorObj);
        onServerError(errorCode, errorMsg);
    }

    /**
     * Shows the server's message with its code in brackets, for example "Not found (404)" for
     * message "Not found" and code 404.
     */
    public void onServerError(int errorCode, String errorMsg) {
		AppUtils.dismissDialog(progressDialog);
		ActivityDriveDetails.showAlert(activity, "Error message from the server", String.format("%s (%d)", errorMsg, errorCode));
    }

    @Override
    public void onCancel() {
        super.onCancel();
        AppUtils.dismissDialog(progressDialog);
        // Cancelling the request also closes the drive details screen.
        activity.finish();
    }
}
