/*
 * Handles the vehicle list response. It shows the stock integration's last sync in the
 * integrationStatus view, then parses the results into cars. It can narrow them to selectable
 * ones, restores the earlier selection by carId and hands the list to the activity's adapter. With
 * filterAvailable set, as setupVehicleList does for trip vehicle selection, only cars that pass
 * the status filter remain.
 */
package app.base;

import android.graphics.Color;
import android.widget.TextView;

import au.com.telvito.R;

import app.core.Car;
import app.network.ApiRequest;
import app.util.AppUtils;
import app.util.DateFormats;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CarListCallback extends ApiRequest.ApiCallback2 {
    public final StartDriveActivity activity;
    public final boolean filterAvailable;

    /**
     * The activity is passed twice, once as the parent's context and once for the view and adapter
     * updates.
     */
    public CarListCallback(StartDriveActivity activity, StartDriveActivity context, boolean filterAvailable) {
        super(context);
        this.activity = activity;
        this.filterAvailable = filterAvailable;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        super.onSuccess(response);

        // The label stays white and empty unless integration is enabled. For example, enabled
        // true, suspended true and no date from lastSuccessSync gives red text reading Last Stock
        // Sync: Never [SUSPENDED].
        int integrationColor = Color.WHITE;
        String lastUpdate = null;
        JSONObject integration = AppUtils.optJSONObject(response, "integration");

        if (integration != null) {
            boolean enabled = false;
            try {
                enabled = integration.getBoolean("enabled");
            } catch (Exception e) {
                // a missing or invalid value counts as disabled
            }

            if (Boolean.valueOf(enabled)) {
                Date updateTime = AppUtils.optDate(integration, "lastSuccessSync");
                lastUpdate = updateTime != null ? AppUtils.formatDateWith(updateTime, DateFormats.dateTimeFormat) : "Never";
                boolean isSuspended = false;
                try {
                    isSuspended = integration.getBoolean("suspended");
                } catch (Exception e) {
                    // a missing or invalid value counts as not suspended
                }

                if (Boolean.valueOf(isSuspended)) {
                    integrationColor = Color.RED;
                    lastUpdate += " [SUSPENDED]";
                }
            }
        }

        TextView integrationStatus = (TextView) activity.findViewById(R.id.integrationStatus);

        if (integrationStatus != null) {
            integrationStatus.setTextColor(integrationColor);
            integrationStatus.setText(lastUpdate != null ? "Last Stock Sync: " + lastUpdate : "");
        }

        JSONArray results = AppUtils.optJSONArray(response, "results");
        // With no results array the adapter keeps its current list and selection.
        if (results == null) {
            return;
        }

        ArrayList<Car> vehicles = Car.parseCars(results);

        if (filterAvailable) {
            Iterator<Car> it = vehicles.iterator();

            // Keep vehicles with status 2 or 7, except those with an accompanied drive of type 1 in progress.
            while (it.hasNext()) {
                Car vehicle = it.next();

                if (!(vehicle.status == 2 || vehicle.status == 7)) {
                    it.remove();
                } else if (vehicle.driveTypeInProgress == 1 && vehicle.accompaniedDriveInProgress) {
                    it.remove();
                }
            }
        }

        // Selects the first car whose id matches the activity's carId so the earlier choice
        // survives a reload; car is set directly because carId already matches.
        if (activity.carId != -1) {
            Iterator it = vehicles.iterator();

            while (it.hasNext()) {
                Car car = (Car) it.next();
                if (car.carId == activity.carId) {
                    activity.vehicleAdapter.selectedVehicle = car;
                    activity.vehicleAdapter.regroup();
                    activity.car = car;
                    break;
                }
            }
        }

        // The list is assigned after the selection and regrouped again so the adapter shows the
        // new cars.
        activity.vehicleAdapter.vehicles = vehicles;
        activity.vehicleAdapter.regroup();
    }
}
