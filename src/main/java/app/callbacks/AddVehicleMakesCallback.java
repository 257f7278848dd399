/*
 * Handles a successful vehicle-list response for the add-vehicle screen. It parses the "results"
 * array into cars and hands them to the activity's list adapter for regrouping. It then builds
 * sorted, de-duplicated make, model and colour suggestion lists for three autocomplete fields. The
 * adapter and all three fields are read from the activity when the response arrives, so the
 * activity must already have its layout and adapter in place by then.
 */
package app.callbacks;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityAddVehicle;

import app.adapters.VehicleListAdapter;
import app.core.Car;
import app.network.ApiRequest;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Load vehicles and fill the make, model and color suggestions
 */
public final class AddVehicleMakesCallback extends ApiRequest.ApiCallback2 {

    public final ActivityAddVehicle activity;

    @Override
    public final void onSuccess(JSONObject json) {
        // Base class handling runs first; a missing "results" array then ends processing and
        // leaves the list and suggestions unchanged.
        super.onSuccess(json);

        JSONArray array = AppUtils.optJSONArray(json, "results");
        if (array == null)
            return;

        ArrayList<Car> cars = Car.parseCars(array);

        // The activity's vehicleListAdapter must be set before this callback runs.
        VehicleListAdapter carListAdapter = activity.vehicleListAdapter;
        carListAdapter.vehicles = cars;
        carListAdapter.regroup();

        if( activity.vehicleListAdapter != null ) {
            // TreeSet drops duplicates and keeps natural string order, so makes [Mazda, Audi,
            // Mazda] become the suggestions [Audi, Mazda].
            TreeSet<String> makes = new TreeSet<>();
            TreeSet<String> models = new TreeSet<>();
            TreeSet<String> colors = new TreeSet<>();

            for( Car car : activity.vehicleListAdapter.vehicles ) {
                makes.add(car.make);
                models.add(car.model);
                colors.add(car.color);
            }

            // Each array is sized to its set, so toArray fills it in place rather than allocating
            // a new one.
            ArrayAdapter<String> makeAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, makes.toArray(new String[makes.size()]));
            ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, models.toArray(new String[models.size()]));
            ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, colors.toArray(new String[colors.size()]));

            AutoCompleteTextView acMake = activity.findViewById(R.id.add_vehicle_item_field_make);
            acMake.setAdapter(makeAdapter);

            AutoCompleteTextView acModel = activity.findViewById(R.id.add_vehicle_item_field_model);
            acModel.setAdapter(modelAdapter);

            AutoCompleteTextView acColor = activity.findViewById(R.id.add_vehicle_item_field_color);
            acColor.setAdapter(colorAdapter);
        }
    }

    public AddVehicleMakesCallback(ActivityAddVehicle activity, Context context) {
        super(context);
        this.activity = activity;
    }
}
