/*
 * Opens the damage photo viewer for the drive shown in ActivityDriveDetails, choosing between the
 * dealership vehicle's and the customer vehicle's before-drive damage report. The type given at
 * construction picks the report. Each branch puts the dealership id, report type, description and
 * photo ids into the intent, starts the viewer and records an analytics event.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;

import au.com.telvito.presentation.activities.ActivityDamageReportPhotos;
import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.util.Analytics;

import java.util.ArrayList;

public final class DriveDamagePhotosClickListener implements View.OnClickListener {

    public final int type;
    public final ActivityDriveDetails activity;

    public DriveDamagePhotosClickListener(ActivityDriveDetails activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Type 0 selects the dealership vehicle report; any other value, not just 1, falls through
        // to the customer vehicle report.
        switch (type) {
        case 0: {
            Intent intent = new Intent(activity, ActivityDamageReportPhotos.class);
            intent.putExtra("dealership_id", activity.drive.dealershipId);
            intent.putExtra("REPORT_TYPE", ActivityDamageReportPhotos.ReportType.DEALERSHIP_VEHICLE_DAMAGE_BEFORE);
            intent.putExtra("DAMAGE_DESCRIPTION", activity.drive.damageBeforeDescription);
            ArrayList<String> photoIds = activity.drive.damageBeforePhotoIds;
            // The photo id list is passed as a String array; an empty list sends an empty array.
            intent.putExtra("REPORT_PHOTO_IDS", photoIds.toArray(new String[photoIds.size()]));
            activity.startActivity(intent);
            Analytics.trackScreen(activity.screenName, "View damage before clicked");
            return;
        }
        default: {
            Intent intent = new Intent(activity, ActivityDamageReportPhotos.class);
            intent.putExtra("dealership_id", activity.drive.dealershipId);
            intent.putExtra("REPORT_TYPE", ActivityDamageReportPhotos.ReportType.CUSTOMER_VEHICLE_DAMAGE_BEFORE);
            intent.putExtra("DAMAGE_DESCRIPTION", activity.drive.customerDamageBeforeDescription);
            ArrayList<String> photoIds = activity.drive.customerDamageBeforePhotoIds;
            intent.putExtra("REPORT_PHOTO_IDS", photoIds.toArray(new String[photoIds.size()]));
            activity.startActivity(intent);
            Analytics.trackScreen(activity.screenName, "View customer vehicle damage before clicked");
            return;
        }
        }
    }
}
