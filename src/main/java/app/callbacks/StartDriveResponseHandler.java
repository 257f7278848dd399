/*
 * Handles the response that sets up ActivityStartDrive. When bSufficient is true, it rebuilds a
 * Car from any drive in the response and makes it the activity's selected car and driver. It then
 * loads the terms and the optional insurance waiver into WebViews, passes consents, field rules,
 * self-loan options and extra drive info fields to the activity, fills those fields from the
 * drive, and may run an eligibility check. When bSufficient is false or absent, and on any failure
 * callback, it shows a dialog whose button finishes the activity through exitListener.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.core.Car;
import app.core.DriveInfo;
import app.model.trip.DriveInfoField;
import app.network.ApiRequest;
import app.util.Analytics;
import app.util.AppUtils;
import app.util.FormViews;

import java.util.ArrayList;

import org.json.JSONObject;

public final class StartDriveResponseHandler extends ApiRequest.ApiCallback2 {
    public final ActivityStartDrive activity;
    public DialogInterface.OnClickListener exitListener = new ExitDialogListener();
    public final boolean confirmRequired;

    public StartDriveResponseHandler(ActivityStartDrive activity, boolean confirmRequired) {
        this.activity = activity;
        this.confirmRequired = confirmRequired;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        // A missing bSufficient counts as false, so the insufficient-credit dialog is shown
        // instead of the form.
        if (AppUtils.optBoolean(response, "bSufficient", false)) {
            JSONObject drive = AppUtils.optJSONObject(response, "drive");
            // A response without a drive object skips the car and driver setup but still loads the
            // terms and consents below.
            if (drive != null) {

                DriveInfo load = new DriveInfo(drive);

                Car car = new Car();
                car.carId = load.carId;
                car.driveInProgressId = load.idDrive;
                car.driveTypeInProgress = load.carDriveTypeInProgress;
                car.driveStartOdometerKm = load.startOdometerKm;
                car.driveStartFuelLevel = load.startFuelGaugeLevel;
                // The trade plate rego is used when the car has no registration, and
                // tradePlateUsed uses the same emptiness test, so the two always agree. Example: a
                // null or empty carRego gives the trade plate rego with tradePlateUsed true.
                car.rego = TextUtils.isEmpty(load.carRego) ? load.tradePlateRego : load.carRego;
                car.regoExpiry = load.carRegoExpiryDate;
                car.color = load.carColor;
                car.model = load.carModel;
                car.status = load.carStatus;
                car.stockNumber = load.carStockNumber;
                car.make = load.carMake;
                car.vin = load.carVin;
                car.year = load.carYear;
                car.dealershipId = load.dealershipId;
                car.tradePlateUsed = TextUtils.isEmpty(load.carRego);
                // the booking holds the car for this drive (Car.parse also counts a car available
                // when nothing says otherwise)
                car.available = true;
                car.odometerKm = load.carOdometerKm;
                car.lastKnownLocation = load.carLastKnownLocation;

                activity.car = car;

                // carId and carLoader are both taken from the same parsed drive, so they match the
                // car just built.
                activity.carId = activity.car.carId;
                activity.carLoader = load;

                activity.selectedDriver = load.driver;
                // selectedDriver is set first so fillDriverFields, given the activity, can use the
                // new driver.
                ActivityStartDrive.fillDriverFields(activity);

                if (activity.car != null) {
                    activity.setSelectedVehicleText(activity.car.toString());
                }

                // The drop-off spinner opens on the drive's planned end time.
                activity.dropoffSpinner.setDate(load.getEndTime());
            }

            // The recent-customer input is hidden whenever credit is sufficient, whether or not
            // the response holds a drive.
            activity.findViewById(R.id.layout_driver_input_recent_customer).setVisibility(View.GONE);

            // A loan purpose takes the car loan terms; every other purpose takes the test drive
            // terms.
            final String terms = AppUtils.optString(response, activity.isLoanPurpose() ? "carLoanTermConditionsAsHtml" : "testDriveTermConditionsAsHtml");
            // The waiver text is read only when bInsuranceWaiverEnabled is true; otherwise it
            // stays null, which hides the waiver container below.
            final String insuranceWaiver = AppUtils.optBoolean(response, "bInsuranceWaiverEnabled", false) ? AppUtils.optString(response, "insuranceWaiverTextAsHtml") : null;

            WebView termsView = (WebView) activity.findViewById(R.id.wvTerms);
            termsView.getSettings().setAllowFileAccess(true);
            termsView.getSettings().setAllowContentAccess(true);
            termsView.loadDataWithBaseURL(null, terms, "text/html", "UTF-8", null);
            View insuranceWaiverContainer = activity.findViewById(R.id.insurance_waiver_container);
            if (insuranceWaiver == null) {
                insuranceWaiverContainer.setVisibility(View.GONE);
            } else {
                WebView insuranceWaiverView = (WebView) activity.findViewById(R.id.wvInsuranceWaiver);
                insuranceWaiverView.getSettings().setAllowFileAccess(true);
                insuranceWaiverView.getSettings().setAllowContentAccess(true);
                insuranceWaiverView.loadDataWithBaseURL(null, insuranceWaiver, "text/html", "UTF-8", null);
                insuranceWaiverContainer.setVisibility(View.VISIBLE);
            }

            activity.setupConsents(AppUtils.optJSONArray(response, "consents"), AppUtils.optJSONArray(response, "textConsents"), confirmRequired);

            activity.setupConsentRules(AppUtils.optJSONArray(response, "fieldsOptions"));

            JSONObject selfLoanOptions = AppUtils.optJSONObject(response, "selfLoanConfirmationOptions");
            activity.selfLoanSwitchPending = AppUtils.optBoolean(selfLoanOptions, "selfLoanConfirmation", false);
            activity.selfLoanSwitchMessage = AppUtils.optString(selfLoanOptions, "text");
            // The self-loan pending flag defaults to false when selfLoanConfirmation is absent.
            activity.selfLoanSwitchConfirmText = AppUtils.optString(selfLoanOptions, "positiveButtonText");
            activity.selfLoanSwitchCancelText = AppUtils.optString(selfLoanOptions, "negativeButtonText");

            // The field layout from additionalDriveInfoFields is applied first, and the drive's
            // own additionalDriveInfo values are then written into both the extra driver fields
            // and the driver documents layout.
            activity.applyAdditionalDriveInfo(AppUtils.optJSONArray(response, "additionalDriveInfoFields"));

            if (drive != null) {

                ArrayList fields = DriveInfoField.parseAll(AppUtils.optJSONArray(drive, "additionalDriveInfo"));
                FormViews.applyFieldValues(fields, activity.additionalDriverFieldsContainer, activity.requirements);
                FormViews.applyFieldValues(fields, activity.driverDocumentsLayout, activity.requirements);

            }

            // When validateBeforeStart is set, the eligibility check runs on the chosen car, with
            // a loan or self-loan purpose passed as a boolean; cancelling the check finishes the
            // activity.
            if (activity.validateBeforeStart) {
                AppUtils.checkStartDriveEligibility(activity, activity.car, "purpose_loan_or_selfloan".equals(activity.purpose), false, new AppUtils.ResultCallback() {
                    @Override
                    public void onResult(boolean pinOk) {
                    }

                    @Override
                    public void onCancel() {
                        activity.finish();
                    }
                });
            }

        } else {
            // The message names the kind of drive, for example "This vehicle loan cannot be
            // conducted..." for a loan purpose.
            final String driveType = activity.isLoanPurpose() ? "vehicle loan" : "test drive";
            String message = String.format("This %s cannot be conducted because your dealership has run out of credit.", driveType);
            AppUtils.createOkDialogWithListener(activity, "Insufficient credit", message, exitListener).show();
        }
    }

    @Override
    public final void onServerError(int code, String response, JSONObject json) {
        showServerError();
    }

    @Override
    public final void onConnectionError(String error) {
        showServerError();
    }

    @Override
    public final void onInvalidResponse() {
        showServerError();
    }

    /**
     * All three failure callbacks end here, so the user sees a single message and the activity
     * closes when the dialog button is pressed.
     */
    public final void showServerError() {
        final String driveType = activity.isLoanPurpose() ? "vehicle loan" : "test drive";
        String message = String.format("This %s cannot be conducted at this time because the server is not reachable.", driveType);
        AppUtils.createOkDialogWithListener(activity, "Error connecting to server", message, exitListener).show();
        Analytics.trackScreen(activity.screenName, "Failed because server is not reachable");
    }

    /**
     * A non-static inner class, so it can reach the enclosing handler's activity; any dialog
     * button it is attached to finishes that activity.
     */
    class ExitDialogListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }
}
