/*
 * On click, shows the vehicle selection page of ActivityStartDrive, passing true as showPage's
 * second argument where the other listeners here pass false.
 */
package app.callbacks;

import android.view.View;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;

public final class VehicleSelectClickListener implements View.OnClickListener {
    public final ActivityStartDrive activity;

    public VehicleSelectClickListener(ActivityStartDrive activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showPage(R.id.vehicle_select_container, true);
    }
}
