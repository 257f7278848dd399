/*
 * Handles the server's reply to a vehicle change on the booking form. A reply that cannot be
 * parsed shows a network error. Status 0 shows the selected vehicle on the label and turns the
 * override off. Any other status builds a select-vehicle action and a booking-change action for
 * the same vehicle, then shows the conflict dialog with them.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;

import org.json.JSONObject;

import app.core.Car;
import app.network.ApiRequest;
import responses.ApiResponse;
import app.util.AppUtils;

public final class ResponseCallback extends ApiRequest.ApiCallback2 {

    public final AddBookingActivity form;

    public ResponseCallback(AddBookingActivity form, Context context) {
        super(context);
        this.form = form;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // The base callback's handling runs before this form-specific handling.
        super.onSuccess(response);

        ApiResponse apiResponse = ApiResponse.parse(response);
        if (apiResponse == null) {
            Dialog dialog = AppUtils.createOkDialog(context, "Invalid response from the server",
                "Please check your network connection");
            dialog.show();
            return;
        }

        // The vehicle read from the form is written straight back, so only the label and the
        // override change.
        if (apiResponse.status == 0) {
            Car car = this.form.selectedVehicle;
            this.form.selectedVehicle = car;
            this.form.vehicleLabel.setText(car.toString());
            this.form.setOverrideEnabled(false);
        } else {
            AddBookingActivity.SelectVehicleAction task = this.form.new SelectVehicleAction(false);
            // Both actions get the form's currently selected vehicle, so confirming either one
            // acts on that vehicle.
            Car car = this.form.selectedVehicle;
            task.selectedVehicle = car;
            AddBookingActivity.ChangeBookingAction updateTask = this.form.new ChangeBookingAction(this.form,
                false);
            updateTask.vehicle = car;

            // Status 1 with canRetry also shows the vehicle and turns off the override, but still
            // goes on to the conflict dialog; other statuses leave the label unchanged.
            if (apiResponse.status == 1 && apiResponse.canRetry) {
                this.form.selectedVehicle = car;
                this.form.vehicleLabel.setText(car.toString());
                this.form.setOverrideEnabled(false);
            }
            // The select-vehicle action is passed only when reauth is set and the purpose is
            // purpose_loancal; otherwise a DismissAction takes its place.
            this.form.showConflictDialog(apiResponse, this.form.new ConfirmVehicleAction(),
                (!apiResponse.reauth || !"purpose_loancal".equals(this.form.getPurpose())) ?
                    this.form.new DismissAction() : task, updateTask);
        }
    }
}
