/*
 * Takes the damage-report response for ActivityStartDrive and writes the results straight into
 * that activity. It first copies the remote photo list and the report description. Next the
 * overall status decides between calling showPage and opening a conflict dialog. Last, document
 * values and additional vehicle fields are applied to driverDocumentsLayout. If the status cannot
 * be parsed, an error dialog is shown after the photos are copied and the forms are not filled.
 */
package au.com.telvito.presentation.activities;

import android.content.Context;

import au.com.telvito.R;

import app.core.ImageCacheEntry;
import app.model.trip.DriveInfoField;
import app.network.ApiRequest;
import responses.ApiResponse;
import app.util.AppUtils;
import app.util.FormViews;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the damage report response for ActivityStartDrive
 * 
 */
public final class DamageReportHandler extends ApiRequest.ApiCallback2 {

	public final ActivityStartDrive activity;

	public DamageReportHandler(ActivityStartDrive startDriveActivity, Context context) {
		super(context);
		this.activity = startDriveActivity;
	}

	@Override
	public void onSuccess(JSONObject jsonResponse) {
		super.onSuccess(jsonResponse);

		// get photos ids
		JSONObject damageReport = AppUtils.optJSONObject(jsonResponse, "latestDamageReport");
		ArrayList<Long> photoIds = null;
		if (damageReport != null) {
			JSONArray photoArray = AppUtils.optJSONArray(damageReport, "DamageReport_idDamageReportPhotos");
			if (photoArray != null) {
				photoIds = new ArrayList<Long>();
				// Entries that are not numbers are skipped, so the list can be shorter than the
				// array.
				for (int i = 0; i < photoArray.length(); i++) {
					try {
						photoIds.add(photoArray.getLong(i));
					} catch (Exception ex) {
					}
				}
			}

			// populate entries into the list
			this.activity.remoteDamagePhotos = new ArrayList<ImageCacheEntry>();

			// A report with no photo array leaves an empty list here, while a missing report sets
			// the list to null in the else branch.
			if (photoIds != null) {
				// to ImageCacheEntries
				for (int i = 0; i < photoIds.size(); i++) {
					try {
						this.activity.remoteDamagePhotos.add(new ImageCacheEntry(photoIds.get(i)));
					} catch (Exception ex) {
					}
				}
			}

			// get description
			this.activity.damageReportDescription = AppUtils.optString(damageReport, "DamageReport_description");

		} else {
			this.activity.remoteDamagePhotos = null;
			this.activity.damageReportDescription = null;
		}

		// get overall status
		ApiResponse apiResponse = ApiResponse.parse(jsonResponse);
		if (apiResponse == null) {
			AppUtils.createOkDialog(this.context, "Invalid response from the server", "Please check your network connection").show();
			return;
		}

		// Status 0 means no conflict. For any other status the dialog's third action is chosen in
		// order: override when a self-loan switch is allowed, else the damage-report cancel for
		// status 1 with canRetry, else a plain dismiss.
		if (apiResponse.status == 0) {
			this.activity.showPage(R.id.startdrive_damage_container, false);
		} else {
			// trigger error
			this.activity.showConflictDialog(apiResponse, this.activity.new ClearVehicleSelectionAction(), this.activity.isSelfLoanSwitchAllowed(apiResponse) ? this.activity.new OverrideAndDismissAction()
					: (apiResponse.status == 1 && apiResponse.canRetry ? this.activity.new DamageReportCancelAction(this.activity) : this.activity.new DismissConflictAction()), this.activity.new OpenBookingAction());
		}

		// render documents
		FormViews.applyValues(this.activity.driverDocumentsLayout, this.activity.requirements);

		// additional data
		ArrayList<DriveInfoField> infoFields = DriveInfoField.parseAll(AppUtils.optJSONArray(jsonResponse, "additionalVehicleInfo"));
		FormViews.applyFieldValues(infoFields, this.activity.driverDocumentsLayout, this.activity.requirements);
	}

}
