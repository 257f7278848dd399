/*
 * Handles a tap on the vehicle list. Taps are ignored while an earlier selection is still being
 * processed. Otherwise the tapped car is recorded as the selection on both the activity and its
 * adapter. Then one of three things happens: an unavailable dialog is shown, the listener moves
 * straight to a page, or it runs the eligibility check, whose callback picks the next page. The
 * selectionLock flag shared on the activity stops a second tap from starting a second path.
 */
package app.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.telvito.R;

import app.adapters.VehicleListAdapter;
import app.core.Car;
import app.util.AppUtils;

public final class CarItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * These fields are fixed at construction; setupVehicleList passes its arguments straight
     * through.
     */
    public final StartDriveActivity activity;
    public final boolean isTradeSelect;
    public final boolean skipPlateCheck;
    public final boolean requireSignature;
    public final int continuePageId;
    public final ListView listView;

    public CarItemClickListener(StartDriveActivity activity, boolean isTradeSelect, boolean skipPlateCheck, boolean requireSignature, int continuePageId, ListView listView) {
        this.activity = activity;
        this.isTradeSelect = isTradeSelect;
        this.skipPlateCheck = skipPlateCheck;
        this.requireSignature = requireSignature;
        this.continuePageId = continuePageId;
        this.listView = listView;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Drops repeated taps while an earlier tap's dialog, check or page change is still
        // pending.
        if (activity.selectionLock.submitting) {
            return;
        }
        // The lock is released on dismissing the unavailable dialog, cancelling an eligibility
        // check, or tapping a row that is not a car. Paths that move to another page leave it set.
        activity.selectionLock.submitting = true;

        Object clicked = activity.vehicleAdapter.getItem(position);

        if (clicked instanceof Car) {  // could be the Column header rather than an item
            Car car = (Car) clicked;
            activity.setCar(car);
            VehicleListAdapter adapter = activity.vehicleAdapter;
            adapter.selectedVehicle = car;
            adapter.regroup();

            // Only statuses 1 and 5 count as available; trade selection ignores this and goes on
            // regardless.
            boolean isAvailable = car.status == 1 || car.status == 5;

            if (!isTradeSelect && !isAvailable) {
                String title = activity.getString(R.string.startdrive_select_error_title_unavailable);
                String message = activity.getString(R.string.startdrive_select_error_body);
                Dialog dialog = AppUtils.createOkDialog(activity, title, message);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.selectionLock.submitting = false;
                    }
                });
                dialog.show();
            } else {
                // A car with no rego, outside trade selection and without skipPlateCheck, is
                // checked with false as the fourth argument, and any result goes to the trade
                // plate page whatever nextPage says.
                if (!isTradeSelect && !skipPlateCheck && TextUtils.isEmpty(car.rego)) {
                    AppUtils.checkStartDriveEligibility(activity, car, requireSignature, false, new AppUtils.ResultCallback() {
                        @Override
                        public void onCancel() {
                            activity.selectionLock.submitting = false;
                        }

                        @Override
                        public void onResult(boolean nextPage) {
                            activity.showPage(R.id.trade_plate_container, false);
                        }
                    });
                    // Returning here skips the list scroll at the end, as the trade selection
                    // branch also does.
                    return;
                } else if (isTradeSelect) {
                    activity.showPage(continuePageId, false);
                    return;
                } else {
                    // Cars with a rego, or any car when skipPlateCheck is set, are checked with
                    // true, and nextPage chooses between the trade plate page and continuePageId.
                    AppUtils.checkStartDriveEligibility(activity, car, requireSignature, true, new AppUtils.ResultCallback() {
                        @Override
                        public void onCancel() {
                            activity.selectionLock.submitting = false;
                        }

                        @Override
                        public void onResult(boolean nextPage) {
                            activity.showPage(nextPage ? R.id.trade_plate_container : continuePageId, false);
                        }
                    });
                }
            }

            // Reached only after the unavailable dialog or the final eligibility branch; it
            // scrolls the list back to its first row.
            if (listView != null && listView.getCount() > 0) {
                listView.setSelection(0);
            }
        } else {
            activity.selectionLock.submitting = false;
        }
    }
}
