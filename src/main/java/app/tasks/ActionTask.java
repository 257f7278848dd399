package app.tasks;

import android.app.Activity;
import android.app.Dialog;

/**
 * A dialog action run for an activity. The listener that starts it hands it the dialog first, so
 * the action can close it.
 */
public abstract class ActionTask extends AsyncTask {

    public Activity activity;
    public Dialog dialog;

    public ActionTask(Activity activity) {
        this.activity = activity;
    }
}
