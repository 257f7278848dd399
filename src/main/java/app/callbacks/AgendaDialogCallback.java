/*
 * Once the bookable cars load, fills the agenda's vehicle-type dialog with one item per car and
 * makes the vehicle type label open it. The built dialog is stored on the activity, where
 * AgendaDialogClickListener reads it.
 */
package app.callbacks;

import android.app.AlertDialog;

import au.com.telvito.presentation.activities.ActivityAgenda;

import app.core.Car;
import app.network.BookableCarsPresenter.LookupListener;

import java.util.ArrayList;

public final class AgendaDialogCallback extends LookupListener {
    public final ActivityAgenda activity;
    public final AlertDialog.Builder dialogBuilder;

    public AgendaDialogCallback(ActivityAgenda parent, AlertDialog.Builder builder) {
        this.activity = parent;
        this.dialogBuilder = builder;
    }

    @Override
    public void onCarsLoaded(ArrayList cars) {
		// Item i in the dialog is car i, so VehicleTypeClickListener can map a chosen index back
		// into the same list.
		String[] makes = new String[cars.size()];
		for (int i = 0; i < cars.size(); i++)
			makes[i] = ((Car)cars.get(i)).displayName();
		dialogBuilder.setItems(makes, new VehicleTypeClickListener(this, cars));
		activity.noSelectionDialog = dialogBuilder.create();
		activity.vehicleTypeLabel.setOnClickListener(new AgendaDialogClickListener(this));
    }
}
