/*
 * Click handler for ActivityDriveDetails whose action code chooses what happens. Codes 0 and 1
 * open ActivityDamageReportPhotos for the dealership's or the customer's after-drive damage
 * report, and any other code opens a date-time picker for the drive's end time. In the picker
 * case, three listeners share one-element arrays, so the date-change, time-skip and date-skip
 * listeners read and write the same flags and date.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;

import au.com.telvito.presentation.activities.ActivityDamageReportPhotos;
import au.com.telvito.presentation.activities.ActivityDriveDetails;
import au.com.telvito.presentation.widgets.DateTimeSpinner;

import app.util.Analytics;

import java.util.ArrayList;
import java.util.Date;

public final class DriveDetailsClickListener implements View.OnClickListener {
    public final ActivityDriveDetails details;
    public final int action;

    public DriveDetailsClickListener(ActivityDriveDetails details, int action) {
        this.action = action;
        this.details = details;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                Intent intent = new Intent(details, ActivityDamageReportPhotos.class);
                intent.putExtra("dealership_id", details.drive.dealershipId);
                intent.putExtra("REPORT_TYPE", ActivityDamageReportPhotos.ReportType.DEALERSHIP_VEHICLE_DAMAGE_AFTER);
                intent.putExtra("DAMAGE_DESCRIPTION", details.drive.damageAfterDescription);
                ArrayList photoIds = details.drive.damageAfterPhotoIds;
                // The raw photo id list is copied into a String array for the extra; an element
                // that is not a String would make toArray throw ArrayStoreException.
                intent.putExtra("REPORT_PHOTO_IDS", (String[]) photoIds.toArray(new String[photoIds.size()]));
                details.startActivity(intent);
                Analytics.trackScreen(details.screenName, "View damage after clicked");
                break;
            }
            case 1: {
                Intent intent = new Intent(details, ActivityDamageReportPhotos.class);
                intent.putExtra("dealership_id", details.drive.dealershipId);
                intent.putExtra("REPORT_TYPE", ActivityDamageReportPhotos.ReportType.CUSTOMER_VEHICLE_DAMAGE_AFTER);
                intent.putExtra("DAMAGE_DESCRIPTION", details.drive.customerDamageAfterDescription);
                ArrayList photoIds = details.drive.customerDamageAfterPhotoIds;
                intent.putExtra("REPORT_PHOTO_IDS", (String[]) photoIds.toArray(new String[photoIds.size()]));
                details.startActivity(intent);
                Analytics.trackScreen(details.screenName, "View customer vehicle damage after clicked");
                break;
            }
            default: {
                // Shared state between the picker listeners: whether a date was picked,
                // whether the date picker was skipped, and the picked date
                boolean[] datePicked = {false};
                boolean[] dateSkipped = {false};
                Date[] pickedDate = {null};
                DateTimeSpinner spinner = new DateTimeSpinner(details, null);
                spinner.setPickerMode(1);
                spinner.setPickerMode(3);
                // The picker cannot go earlier than the drive's start, and it opens on the drive's
                // current end time.
                spinner.minDate = details.drive.getStartTime();
                spinner.setOnDateChangedListener(new DateSpinnerListener(details, pickedDate, datePicked, dateSkipped));
                // This listener gets datePicked and pickedDate, so when the time picker is skipped
                // it updates the end time only if datePicked is true, using whatever date is then
                // stored in pickedDate.
                spinner.setOnTimePickerSkipListener(new DriveDetailsCancelListener(details, datePicked, pickedDate));
                spinner.setOnDatePickerSkipListener(new DriveDetailsCancelFlagListener(dateSkipped));
                spinner.setDate(details.drive.getEndTime());
                // The flag is cleared after setDate so that only a choice made in the shown picker
                // can set it.
                datePicked[0] = false;
                spinner.showPicker();
            }
        }
    }
}
