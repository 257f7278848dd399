/*
 * Turns the trade-plate response into the start-drive screen's plate list. Each key of the
 * "tradePlates" object becomes a DateRecord holding the plate label, an active flag, the expiry
 * date and an expired flag in confirmed; an inactive plate also keeps its activeDrive. The records
 * are stored on the activity. Then either an empty-list dialog is built, or the plates are split
 * into available, expired and unavailable sections on a new adapter, with an extra prompt when no
 * plate is active. Each dialog is shown only while the trade plate page is current.
 */
package app.callbacks;

import android.content.Context;
import android.widget.ListView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.core.DateRecord;
import app.core.DriveInfo;
import app.sections.LeadSourceListAdapter;
import app.network.ApiRequest;
import app.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Load trade plates
 */
public final class TradePlatesCallback extends ApiRequest.ApiCallback2 {

    public final ActivityStartDrive activity;
    public final ListView listView;

    @Override
    public final void onSuccess(JSONObject json) {
        super.onSuccess(json);

        JSONObject tradePlatesJson = AppUtils.optJSONObject(json, "tradePlates");

        // The list stays null when the response has no "tradePlates" object; that null is stored
        // on the activity and takes the empty-list path below.
        ArrayList<DateRecord> tradePlates = null;
        if (tradePlatesJson != null) {
            tradePlates = new ArrayList<>();
            for (Iterator<String> it = tradePlatesJson.keys(); it.hasNext(); ) {
                String plate = it.next();

                DateRecord tradePlate = new DateRecord();
                tradePlate.label = plate;
                JSONObject plateJson = AppUtils.optJSONObject(tradePlatesJson, plate);
                tradePlate.active = AppUtils.optBoolean(plateJson, "status", false);

                // Parse the expiry date
                String dateStr = AppUtils.optStringOr(plateJson, "expiryDate", "");
                // Expiry is read as day/month/year text; an empty or unparseable value leaves date
                // null, so the plate is never marked expired.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                Date d = null;
                try {
                    d = format.parse(dateStr);
                } catch (ParseException ignored) {}
                tradePlate.date = d;
                tradePlate.confirmed = false;
                // Expired when the expiry day is before today
                if (d != null) {
                    Date now = AppUtils.getDealershipCalendar().getTime();
                    // Today comes from getDealershipCalendar, and both values pass through
                    // clearTimeOfDay before comparing, so a plate whose expiry is dated today
                    // keeps confirmed false.
                    if (AppUtils.clearTimeOfDay(d).before(AppUtils.clearTimeOfDay(now)))
                        tradePlate.confirmed = true;
                }

                // Only inactive plates keep their activeDrive, stored in slot; an activeDrive on
                // an active plate is ignored.
                if (!tradePlate.active) {
                    JSONObject activeDriveJson = AppUtils.optJSONObject(plateJson, "activeDrive");
                    if (activeDriveJson != null) {
                        DriveInfo activeDrive = new DriveInfo(activeDriveJson);
                        tradePlate.slot = activeDrive;
                    }
                }
                tradePlates.add(tradePlate);
            }
        }
        activity.dateRecords = tradePlates;

        if( activity.dateRecords == null || activity.dateRecords.isEmpty() ) {
            final String title = activity.getString(R.string.trade_plate_error_title_empty_list);
            final String message = activity.getString(R.string.trade_plate_error_message_empty_list);

            // VehicleCheckDialogListener with 0 handles the single proceed button.
            final VehicleCheckDialogListener dialogListener = new VehicleCheckDialogListener(TradePlatesCallback.this, 0);

            activity.tradePlateDialog = AppUtils.createDialog(activity, title, message,
                    activity.getString(R.string.proceed), dialogListener);
            // The dialog is shown only while the trade plate page is current; otherwise it is just
            // kept in tradePlateDialog.
            if (!activity.tradePlateDialog.isShowing()) {
                if (activity.currentPageId == R.id.trade_plate_container) {
                    activity.tradePlateDialog.show();
                }
            }
        } else {
            // Sections are added in a fixed order: available, then expired, then unavailable. A
            // section is added only when it has at least one plate.
            LeadSourceListAdapter adapter = new LeadSourceListAdapter();

            List<DateRecord> available = new ArrayList<>();
            if (activity.dateRecords != null) {
                for (DateRecord plate : activity.dateRecords) {
                    // Each active plate goes to exactly one of the first two groups according to
                    // confirmed, and each inactive plate to the third. For example, plates A
                    // (active, not expired), B (active, expired) and C (inactive) give one row in
                    // each section.
                    if (plate.active && !plate.confirmed)
                        available.add(plate);
                }
            }
            if (available.size() > 0)
                ActivityStartDrive.addAdapterSections(activity, adapter, available, R.string.available, R.color.green_button_normal);

            List<DateRecord> reserved = new ArrayList<>();
            if (activity.dateRecords != null) {
                for (DateRecord plate : activity.dateRecords) {
                    if (plate.active && plate.confirmed)
                        reserved.add(plate);
                }
            }
            if (reserved.size() > 0)
                ActivityStartDrive.addAdapterSections(activity, adapter, reserved, R.string.expired, R.color.yellow_button_normal);

            List<DateRecord> sold = new ArrayList<>();
            if (activity.dateRecords != null) {
                for (DateRecord plate : activity.dateRecords) {
                    if (!plate.active)
                        sold.add(plate);
                }
            }
            if (sold.size() > 0)
                ActivityStartDrive.addAdapterSections(activity, adapter, sold, R.string.unavailable, R.color.red_button_normal);

            // Both active groups are empty exactly when every plate is inactive. A yes/no dialog
            // is then built with DialogActionListener 6 for yes and VehicleCheckDialogListener 1
            // for no.
            if (available.size() == 0 && reserved.size() == 0) {
                String title = activity.getString(R.string.trade_plate_error_title_no_available);
                String message = activity.getString(R.string.trade_plate_error_message_no_available);

                final DialogActionListener dialogListener = new DialogActionListener(this, 6);
                final VehicleCheckDialogListener cancelListener = new VehicleCheckDialogListener(this, 1);

                activity.tradePlateDialog = AppUtils.createYesNoDialog(activity, title, message, dialogListener, cancelListener);
                if (!activity.tradePlateDialog.isShowing()) {
                    if (activity.currentPageId == R.id.trade_plate_container) {
                        activity.tradePlateDialog.show();
                    }
                }
            }

            // The adapter is set even when the no-available dialog was built, so the unavailable
            // plates still appear in the list.
            listView.setAdapter(adapter);
        }
    }

    public TradePlatesCallback(ActivityStartDrive activity, Context context, ListView listView) {
        super(context);
        this.activity = activity;
        this.listView = listView;
    }
}
