/*
 * Runs after the server accepts a new vehicle. It builds a Car from the reply and the values
 * captured when the form was sent, adds it to the vehicle list, clears the form and leaves the
 * form page. A car without a plate, or any car when forceTradePlate is set, goes to the trade
 * plate page and waits as pendingCar. Otherwise the car is selected and the vehicle check page is
 * shown.
 */
package app.callbacks;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;
import au.com.telvito.presentation.widgets.DateTimeSpinner;

import app.adapters.VehicleListAdapter;
import app.core.Car;
import app.network.ApiRequest.ApiCallback2;
import app.util.Analytics;
import app.util.AppUtils;

import org.json.JSONObject;

public final class NewVehicleResponseHandler extends ApiCallback2 {
    public final ActivityStartDrive activity;
    /**
     * Values captured when the request was sent; they are copied into the new Car on success.
     */
    public final String plate;
    public final DateTimeSpinner dateSpinner;
    public final String make;
    public final String model;
    public final String colour;
    public final String trim;
    public final int vehicleTypeId;
    public final String notes;
    /**
     * Form inputs that are emptied once the vehicle is added.
     */
    public final TextView plateInput;
    public final TextView makeInput;
    public final TextView modelInput;
    public final TextView colourInput;
    public final TextView yearInput;
    public final TextView variantInput;
    public final TextView trimInput;

    public NewVehicleResponseHandler(ActivityStartDrive parent, Context context, String p_plate, DateTimeSpinner p_dateSpinner, String p_make, String p_model, String p_colour, String p_trim, int p_vehicleTypeId, String p_notes, TextView p_plateInput, TextView p_makeInput, TextView p_modelInput, TextView p_colourInput, TextView p_yearInput, TextView p_variantInput, TextView p_trimInput) {
        super(context);
        this.activity = parent;
        this.plate = p_plate;
        this.dateSpinner = p_dateSpinner;
        this.make = p_make;
        this.model = p_model;
        this.colour = p_colour;
        this.trim = p_trim;
        this.vehicleTypeId = p_vehicleTypeId;
        this.notes = p_notes;
        this.plateInput = p_plateInput;
        this.makeInput = p_makeInput;
        this.modelInput = p_modelInput;
        this.colourInput = p_colourInput;
        this.yearInput = p_yearInput;
        this.variantInput = p_variantInput;
        this.trimInput = p_trimInput;
    }

    @Override
    public void onSuccess(JSONObject jResponse) {
		super.onSuccess(jResponse);
		// carStatus stays -1 when it is missing or not an int, because the exception is swallowed.
		int status = -1;
		try {
			status = jResponse.getInt("carStatus");
		} catch (Exception ignore) {
		}
		Car vehicle = new Car();
		vehicle.carId = AppUtils.optLong(jResponse, "idCar");
		vehicle.status = status;
		vehicle.dealershipId = activity.dealershipId;
		vehicle.rego = plate;
		vehicle.regoExpiry = dateSpinner.getTime();
		vehicle.stockNumber = make;
		vehicle.vin = model;
		vehicle.make = colour;
		vehicle.model = trim;
		vehicle.year = vehicleTypeId;
		vehicle.color = notes;
		// isAvailable defaults to true when the reply omits it.
		vehicle.available = AppUtils.optBoolean(jResponse, "isAvailable", true);
		vehicle.driveInProgressId = -1L;
		vehicle.driveTypeInProgress = -1;
		vehicle.driveStartOdometerKm = -1.0F;
		vehicle.driveStartFuelLevel = -1;
		VehicleListAdapter adapter = activity.vehicleAdapter;
		// With no adapter, the car is not listed, but the rest of the flow still runs.
		if (adapter != null) {
			adapter.addVehicle(vehicle);
			activity.vehicleAdapter.notifyDataSetChanged();
		}
		plateInput.setText("");
		dateSpinner.setText("");
		makeInput.setText("");
		modelInput.setText("");
		colourInput.setText("");
		yearInput.setText("");
		variantInput.setText("");
		trimInput.setText("");
		activity.pageStack.pop();
		Analytics.trackScreen(activity.screenName, "New vehicle added");
		int nextPage;
		// Example: with forceTradePlate false and an empty rego, the trade plate page opens and
		// the car waits in pendingCar without being selected or set on the activity.
		if (activity.forceTradePlate || TextUtils.isEmpty(vehicle.rego))
			nextPage = R.id.trade_plate_container;
		else
			nextPage = R.id.startdrive_vehicle_check;
		if (nextPage == R.id.trade_plate_container)
			activity.pendingCar = vehicle;
		else {
			adapter = activity.vehicleAdapter;
			if (adapter != null) {
				// The new car becomes the adapter's selection, and the list is regrouped before
				// setCar.
				adapter.selectedVehicle = vehicle;
				adapter.regroup();
			}
			activity.setCar(vehicle);
		}
		activity.showPage(nextPage, false);
    }
}
