/*
 * Handles a tap on a date record row from DriveItemAdapter. When the adapter has a selection
 * source, that source is treated as the start-drive activity. Depending on whether the record is
 * active, confirmed or has a slot, the tap either opens a yes/no dialog or moves straight on to
 * the vehicle check page. An EnquirySubmitState on the adapter keeps overlapping taps from being
 * handled.
 */
package app.adapters;

import android.view.View;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import app.callbacks.MultiModeClickListener;
import app.callbacks.StartDriveDialogClickListener;
import app.core.Car;
import app.core.DateRecord;
import app.selection.TradePlateState;
import app.util.AppUtils;

public final class StartDriveClickListener implements View.OnClickListener {

    public final DriveItemAdapter adapter;
    /**
     * The record captured for this row when it was bound.
     */
    public final DateRecord selection;

    public StartDriveClickListener(DriveItemAdapter adapter, DateRecord selection) {
        this.adapter = adapter;
        this.selection = selection;
    }

    @Override
    public void onClick(View v) {
        // Without a selection source the tap does nothing.
        if (adapter.selectedSource != null) {
            // The state must be an EnquirySubmitState. It is marked handled before any branch, so
            // later taps are ignored; the inactive branch below clears it again when it finds no
            // slot.
            if (adapter.selectedSourceState != null) {
                TradePlateState.EnquirySubmitState enquirySubmitState = (TradePlateState.EnquirySubmitState) adapter.selectedSourceState;

                if (enquirySubmitState.submitting) {
                    return;
                } else {
                    enquirySubmitState.submitting = true;
                }
            }

            // selectedSource must be an ActivityStartDrive; the cast throws otherwise.
            final ActivityStartDrive activity = (ActivityStartDrive) adapter.selectedSource;
            DateRecord selection = this.selection;

            if (selection.active) {
                // A confirmed active record asks about trade plate expiry, and the dialog's yes
                // handler receives the record with mode 2.
                if (selection.confirmed) {
                    AppUtils.createYesNoDialog(activity, activity.getString(R.string.trade_plate_expiry_error_title),
                            activity.getString(R.string.trade_plate_expiry_error_message), new MultiModeClickListener(activity, selection, 2),
                            new StartDriveDialogClickListener(activity, 2)).show();
                } else {
                    // Otherwise the record's label becomes the activity's registration id and the
                    // flow moves on to the vehicle check page.
                    activity.regId = selection.label;

                    if (activity.pendingCar != null) {
                        // pendingCar is round-tripped through JSON to get a Car. It is then cleared,
                        // so this runs only once per value.
                        Gson gson = new Gson();
                        String carDataJson = GsonInstrumentation.toJson(gson, activity.pendingCar);
                        Car car = GsonInstrumentation.fromJson(gson, carDataJson, Car.class);
                        activity.setCar(car);
                        activity.pendingCar = null;

                        if (activity.vehicleAdapter != null) {
                            // Keeps the vehicle list's selection in step with the car that was
                            // just set, before the list is regrouped.
                            activity.vehicleAdapter.selectedVehicle = activity.car;
                            activity.vehicleAdapter.regroup();
                        }
                    }

                    activity.showPage(R.id.startdrive_vehicle_check, false);
                }
            } else {
                // An inactive record that has a slot asks about availability, and the dialog's yes
                // handler receives the slot with mode 3.
                if (selection.slot != null) {
                    AppUtils.createYesNoDialog(activity, activity.getString(R.string.trade_plate_avalibility_error_title),
                            activity.getString(R.string.trade_plate_avalability_error_message), new MultiModeClickListener(activity, selection.slot, 3),
                            new StartDriveDialogClickListener(activity, 3)).show();
                } else if (adapter.selectedSourceState != null) {
                    ((TradePlateState.EnquirySubmitState) adapter.selectedSourceState).submitting = false;
                }
            }
        }
    }
}
