/*
 * When a dialog button is pressed, stores the dialog on the first task and then runs the second
 * task, a ClearVehicleSelectionAction. The first task is not executed here.
 */
package app.callbacks;

import android.app.Dialog;
import android.content.DialogInterface;

import au.com.telvito.presentation.activities.ActivityStartDrive;

import app.tasks.ActionTask;
import app.tasks.AsyncTask;

public final class ProfileDialogClickListener implements DialogInterface.OnClickListener {

    public final AsyncTask task;
    public final AsyncTask nextTask;

    public ProfileDialogClickListener(ActionTask task, ActivityStartDrive.ClearVehicleSelectionAction nextTask) {
        this.task = task;
        this.nextTask = nextTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((ActionTask)task).dialog = (Dialog) dialog;
        nextTask.execute();
    }
}
