/*
 * When a time range is picked from a list, it is handed to the booking-change action. The form's
 * conflict dialog is then attached to that action and the action is started.
 */
package app.base;

import android.view.View;
import android.widget.AdapterView;

import app.core.TimeRange;
import app.tasks.ActionCallback;
import app.tasks.ActionTask;

public final class ItemPickClickListener implements AdapterView.OnItemClickListener {

    public final AddBookingActivity form;

    public final ActionCallback task;

    public ItemPickClickListener(AddBookingActivity form, AddBookingActivity.ChangeBookingAction task) {
        this.form = form;
        this.task = task;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items must be TimeRange objects, or this cast throws.
        TimeRange range = (TimeRange) parent.getItemAtPosition(position);
        this.task.setTimeRange(range);

        ActionCallback task = this.task;
        ((ActionTask) task).dialog = this.form.conflictDialog;
        task.execute();
    }

}
