/*
 * Fills the vehicle selection list from an inventory response. The "results" array is parsed into
 * cars, and cars with status 5 are removed. The rest go to the activity's adapter, which is
 * regrouped using the activity's sort-by-availability setting.
 */
package app.callbacks;

import android.content.Context;

import au.com.telvito.presentation.activities.ActivitySelectVehicle;

import app.adapters.VehicleListAdapter;
import app.core.Car;
import app.network.ApiRequest;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Load car inventory list
 */
public final class SelectVehicleCallback extends ApiRequest.ApiCallback2 {

    public final ActivitySelectVehicle activity;

    @Override
    public final void onSuccess(JSONObject json) {
        super.onSuccess(json);

        // Handle inventory list
        JSONArray array = AppUtils.optJSONArray(json, "results");
        if (array == null)
            return;

        ArrayList<Car> cars = Car.parseCars(array);

        // Drop cars with status 5
        Iterator<Car> it = cars.iterator();
        // Removal goes through the iterator, because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        while (it.hasNext()) {
            Car e = it.next();
            if (e.status == 5)
                it.remove();
        }

        // The adapter must exist before the response arrives. grouped, requireFlag and vehicles
        // are all set before regroup, so regroup works from the new values.
        VehicleListAdapter carListAdapter = activity.vehicleAdapter;
        carListAdapter.grouped = activity.sortByAvailability;
        carListAdapter.requireFlag = true;
        carListAdapter.vehicles = cars;
        carListAdapter.regroup();
    }

    public SelectVehicleCallback(ActivitySelectVehicle activity, Context context) {
        super(context);
        this.activity = activity;
    }
}
