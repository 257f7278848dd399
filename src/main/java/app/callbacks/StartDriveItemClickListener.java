/*
 * Opens the booking for a tapped time range on the start-drive screen. It hands the range to an
 * OpenBookingAction and runs it with the activity's conflict dialog attached.
 */
package app.callbacks;

import android.view.View;
import android.widget.AdapterView;

import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.core.TimeRange;
import app.tasks.ActionCallback;
import app.tasks.ActionTask;
import app.tasks.AsyncTask;

public final class StartDriveItemClickListener implements AdapterView.OnItemClickListener {

    public final ActivityStartDrive activity;
    public final ActionCallback adapterTask;

    public StartDriveItemClickListener(ActivityStartDrive activity, ActivityStartDrive.OpenBookingAction openBookingTask) {
        this.activity = activity;
        this.adapterTask = openBookingTask;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items must be TimeRange objects, because the item is cast without a check.
        TimeRange range = (TimeRange)parent.getItemAtPosition(position);
        adapterTask.setTimeRange(range);
        AsyncTask task = (AsyncTask) adapterTask;
        ((ActionTask)task).dialog = activity.conflictDialog;
        // The range and the dialog are both set before execute, so the task has them when it runs.
        task.execute();
    }
}
