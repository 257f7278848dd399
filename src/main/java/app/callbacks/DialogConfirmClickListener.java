/*
 * Runs an ActionTask when a dialog button is pressed, first storing the clicked dialog on the
 * task.
 */
package app.callbacks;

import android.app.Dialog;
import android.content.DialogInterface;

import app.tasks.ActionTask;
import app.tasks.AsyncTask;

public final class DialogConfirmClickListener  implements DialogInterface.OnClickListener {

    public final AsyncTask task;

    public DialogConfirmClickListener(ActionTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((ActionTask)task).dialog = (Dialog) dialog;
        // The constructor only accepts an ActionTask, so the cast back from the AsyncTask field
        // always succeeds.
        task.execute();
    }
}
