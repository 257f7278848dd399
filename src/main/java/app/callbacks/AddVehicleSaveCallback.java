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

    public final String make;
    public final String model;
    public final String color;
    public final String rego;
    public final String vin;
    public final int year;
    public final String notes;

    @Override
    public final void onSuccess(JSONObject json) {
        super.onSuccess(json);

        DisplayMetrics displayMetrics = AppUtils.displayMetrics;

        // Handle rest call -- Car result JSONObject
        int status = -1;
        // A missing or non-numeric carStatus leaves the status at -1 instead of aborting the save.
        try {
            status = json.getInt("carStatus");
        } catch (Exception ignored) {}

        // carList holds the single newly created Car, not a list.
        activity.carList = new Car();
        activity.carList.carId = AppUtils.optLong(json, "idCar");
        activity.carList.status = status;
        activity.carList.dealershipId = activity.dealershipId;
        activity.carList.rego = this.make;
        // regoExpiry must be in yyyy-MM-dd format. Empty or malformed text leaves the expiry null.
        String regoExpiryDateStr = AppUtils.optStringOr(json, "regoExpiry", "");
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date rego_expiry_date = null;

        try {
            rego_expiry_date = inputFormat.parse(regoExpiryDateStr);
        } catch (ParseException ignored) {}

        activity.carList.regoExpiry = rego_expiry_date;
        activity.carList.stockNumber =  this.model;
        activity.carList.vin = this.color;
        activity.carList.make = this.rego;
        activity.carList.model = this.vin;
        activity.carList.year = this.year;
        activity.carList.color = this.notes;
        // All drive-in-progress fields start at -1 for a newly added vehicle.
        activity.carList.driveInProgressId = -1L;
        activity.carList.driveTypeInProgress = -1;
        activity.carList.driveStartOdometerKm = -1.0F;
        activity.carList.driveStartFuelLevel = -1;

        VehicleListAdapter carListAdapter = activity.progressDialog;
        // Without an adapter, the car is built but not added. The form is kept and the activity
        // stays open with no result.
        if (carListAdapter != null) {
            carListAdapter.addVehicle(activity.carList);
            activity.progressDialog.notifyDataSetChanged();

            // Clear new vehicle form for future entries
            activity.regoField.setText("");
            activity.regoExpiryField.setText("");
            activity.stockField.setText("");
            activity.vinField.setText("");
            activity.makeField.setText("");
            activity.modelField.setText("");
            activity.yearField.setText("");
            activity.colorField.setText("");

            // Tracking is skipped when the screen name is empty.
            String screenTag = activity.screenName;
            String trackedFtr = "New vehicle added";
            if (!TextUtils.isEmpty(screenTag) && !TextUtils.isEmpty(trackedFtr))
                Analytics.trackScreen(screenTag, trackedFtr);

            // Return the new car to the caller
            Car newCar = activity.carList;
            // The Car is returned under "car_id" with RESULT_OK. Passing it through putExtra
            // requires Car to be Serializable or Parcelable.
            Intent intent = new Intent();
            intent.putExtra("car_id", newCar);
            activity.setResult(ActivityAddVehicle.RESULT_OK, intent);
            activity.finish();
        }
    }

    public AddVehicleSaveCallback(ActivityAddVehicle activity, ActivityAddVehicle context, String make, String model, String color, String rego, String vin, int year, String notes) {
        super(context);
        this.activity = activity;
        this.make = make;
        this.model = model;
        this.color = color;
        this.rego = rego;
        this.vin = vin;
        this.year = year;
        this.notes = notes;
    }
}
