package app.base;

import android.app.Dialog;
import android.content.DialogInterface;

import app.tasks.ActionTask;
import app.tasks.AsyncTask;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    public final AddBookingActivity form;

    public final AsyncTask task;

    public ConfirmDialogClickListener(AddBookingActivity form, ActionTask task) {
        this.form = form;
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((ActionTask) this.task).dialog = (Dialog) dialog;
        // The task gets the clicked dialog before it starts; the task (ConfirmVehicleAction) opens
        // vehicle selection, once.
        this.task.execute();
    }
}
