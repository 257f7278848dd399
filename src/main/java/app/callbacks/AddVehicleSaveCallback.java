/*
 * Completes the add-vehicle flow once the server accepts a new vehicle. It builds a Car on the
 * activity from the server's id, status and registration expiry, plus the form values captured
 * when the request was made. The car is added to the vehicle list, the form is cleared, an
 * analytics event is recorded and the car is returned to the calling screen. The form values are
 * copied in the constructor, so edits made to the fields while the request runs do not change what
 * is stored.
 */
package app.callbacks;

import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import au.com.telvito.presentation.activities.ActivityAddVehicle;

import app.adapters.VehicleListAdapter;
import app.core.Car;
import app.network.ApiRequest;
import app.util.Analytics;
import app.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Add vehicle to inventory
 */
public final class AddVehicleSaveCallback extends ApiRequest.ApiCallback2 {

    public final ActivityAddVehicle activity;

    public final String rego;
    public final String stockNumber;
    public final String vin;
    public final String make;
    public final String model;
    public final int year;
    public final String color;

    @Override
    public final void onSuccess(JSONObject json) {
        super.onSuccess(json);

        DisplayMetrics displayMetrics = AppUtils.displayMetrics;

        // Handle rest call -- Car result JSONObject
        int status = -1;
        // Status stays -1 when carStatus is missing or not an integer, because any exception from
        // getInt is swallowed.
        try {
            status = json.getInt("carStatus");
        } catch (Exception ignored) {}

        activity.addedCar = new Car();
        activity.addedCar.carId = AppUtils.optLong(json, "idCar");
        activity.addedCar.status = status;
        activity.addedCar.dealershipId = activity.dealershipId;
        activity.addedCar.rego = this.rego;
        String regoExpiryDateStr = AppUtils.optStringOr(json, "regoExpiry", "");
        // The expiry is read as year-month-day text. An empty string, which is the default when
        // regoExpiry is absent, or other unparseable text leaves regoExpiry null instead of
        // failing.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date rego_expiry_date = null;

        try {
            rego_expiry_date = inputFormat.parse(regoExpiryDateStr);
        } catch (ParseException ignored) {}

        activity.addedCar.regoExpiry = rego_expiry_date;
        activity.addedCar.stockNumber =  this.stockNumber;
        activity.addedCar.vin = this.vin;
        activity.addedCar.make = this.make;
        activity.addedCar.model = this.model;
        activity.addedCar.year = this.year;
        activity.addedCar.color = this.color;
        // A newly added car starts with all of its drive-in-progress fields set to -1.
        activity.addedCar.driveInProgressId = -1L;
        activity.addedCar.driveTypeInProgress = -1;
        activity.addedCar.driveStartOdometerKm = -1.0F;
        activity.addedCar.driveStartFuelLevel = -1;

        VehicleListAdapter carListAdapter = activity.vehicleListAdapter;
        // Everything below, including finishing the activity, runs only when an adapter exists;
        // otherwise the car is stored on the activity but the screen stays open.
        if (carListAdapter != null) {
            carListAdapter.addVehicle(activity.addedCar);
            activity.vehicleListAdapter.notifyDataSetChanged();

            // Clear new vehicle form for future entries
            activity.regoField.setText("");
            activity.regoExpiryField.setText("");
            activity.stockField.setText("");
            activity.vinField.setText("");
            activity.makeField.setText("");
            activity.modelField.setText("");
            activity.yearField.setText("");
            activity.colorField.setText("");

            String screenTag = activity.screenName;
            String trackedFtr = "New vehicle added";
            // The label is a constant, so in practice only an empty screen name skips tracking.
            if (!TextUtils.isEmpty(screenTag) && !TextUtils.isEmpty(trackedFtr))
                Analytics.trackScreen(screenTag, trackedFtr);

            // Return the new car to the caller
            Car newCar = activity.addedCar;
            Intent intent = new Intent();
            // The whole Car goes under the "car_id" key, so Car must be a type that putExtra
            // accepts, such as Serializable or Parcelable.
            intent.putExtra("car_id", newCar);
            activity.setResult(ActivityAddVehicle.RESULT_OK, intent);
            activity.finish();
        }
    }

    public AddVehicleSaveCallback(ActivityAddVehicle activity, ActivityAddVehicle context, String rego, String stockNumber, String vin, String make, String model, int year, String color) {
        super(context);
        this.activity = activity;
        this.rego = rego;
        this.stockNumber = stockNumber;
        this.vin = vin;
        this.make = make;
        this.model = model;
        this.year = year;
        this.color = color;
    }
}
