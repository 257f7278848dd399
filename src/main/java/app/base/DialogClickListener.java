/*
 * Gives the clicked dialog to an action task and starts it, so the task holds the dialog when it
 * runs.
 */
package app.base;

import android.app.Dialog;
import android.content.DialogInterface;

import app.tasks.ActionTask;
import app.tasks.AsyncTask;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * The constructor accepts only an ActionTask, so the cast in onClick holds.
     */
    public final AsyncTask task;

    public DialogClickListener(ActionTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((ActionTask) this.task).dialog = (Dialog) dialog;
        this.task.execute();
    }
}
