/*
 * Completes adding a vehicle in the enquiry-only flow. It builds a new Car from the reply's car id
 * and status plus the make, model, year and colour captured when the request was made, then puts
 * the car in the vehicle list and selects it. It then clears the four entry fields and moves on to
 * the consents page, or to the driver page when there are no consents.
 */
package app.callbacks;

import android.content.Context;
import android.widget.TextView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityEnquiryOnly;

import org.json.JSONObject;

import app.base.StartDriveActivity;
import app.core.Car;
import app.network.ApiRequest;
import app.util.Analytics;
import app.util.AppUtils;

public final class EnquiryOnlyAddVehicleCallback extends ApiRequest.ApiCallback2 {

    public final ActivityEnquiryOnly activity;
    public final String make, model, colour;
    public final int year;
    public final TextView makeView, modelView, yearView, colourView;

    public EnquiryOnlyAddVehicleCallback(ActivityEnquiryOnly activity, Context parent, String make,
                                         String model, int year, String colour, TextView makeView,
                                         TextView modelView, TextView yearView, TextView colourView) {
        super(parent);

        this.activity = activity;
        this.make = make;
        this.model = model;
        this.year = year;
        this.colour = colour;
        this.makeView = makeView;
        this.modelView = modelView;
        this.yearView = yearView;
        this.colourView = colourView;
    }

    @Override
    public void onSuccess(JSONObject response) {
        super.onSuccess(response);

        // A missing or non-integer carStatus leaves the status at -1 instead of failing the
        // handler.
        int vehicleStatus = -1;
        try {
            vehicleStatus = response.getInt("carStatus");
        } catch (Exception ignored) {
        }
        activity.car = new Car();
        activity.car.carId = AppUtils.optLong(response, "idCar");
        activity.car.status = vehicleStatus;
        activity.car.dealershipId = ((StartDriveActivity)activity).dealershipId;
        // A car added this way has no rego, stock number or VIN, so these are set to blank strings
        // rather than left null.
        activity.car.rego = "";
        activity.car.stockNumber = "";
        activity.car.vin = "";
        activity.car.make = make;
        activity.car.model = model;
        activity.car.year = year;
        activity.car.color = colour;
        activity.car.driveInProgressId = -1L;
        activity.car.driveTypeInProgress = -1;
        activity.car.driveStartOdometerKm = -1.0F;
        activity.car.driveStartFuelLevel = -1;
        // The car is added to the list, and the list refreshed, only when an adapter exists on the
        // StartDriveActivity side.
        if (((StartDriveActivity)activity).vehicleAdapter != null) {
            ((StartDriveActivity)activity).vehicleAdapter.addVehicle(activity.car);
            ((StartDriveActivity)activity).vehicleAdapter.notifyDataSetChanged();
        }
        activity.setCar(activity.car);
        // Marks the new car as the selected vehicle before the adapter regroups its list.
        activity.vehicleAdapter.selectedVehicle = activity.car;
        activity.vehicleAdapter.regroup();

        makeView.setText("");
        modelView.setText("");
        yearView.setText("");
        colourView.setText("");

        activity.pageStack.pop();
        // A null or empty consents list goes straight to the driver page; with two consents, for
        // example, the consents page comes first.
        activity.showPage(activity.consents == null || activity.consents.size() < 1
                ? R.id.driver_container : R.id.consents_container, false);
        Analytics.trackScreen(activity.screenName, "New vehicle added");
    }
}
