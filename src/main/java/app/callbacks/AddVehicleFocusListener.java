/*
 * Re-runs the add-vehicle activity's year check each time the watched field loses focus; gaining
 * focus does nothing.
 */
package app.callbacks;

import android.view.View;

import au.com.telvito.presentation.activities.ActivityAddVehicle;

public final class AddVehicleFocusListener implements View.OnFocusChangeListener {

    public final ActivityAddVehicle activity;

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus)
            return;

        activity.isYearValid();
    }

    public AddVehicleFocusListener(ActivityAddVehicle activity) {
        this.activity = activity;
    }
}
