/*
 * Shows the vehicle-type dialog that AgendaDialogCallback built when the label is tapped.
 */
package app.callbacks;

import android.view.View;

public final class AgendaDialogClickListener implements View.OnClickListener {
    public final AgendaDialogCallback callback;

    public AgendaDialogClickListener(AgendaDialogCallback parent) {
        this.callback = parent;
    }

    @Override
    public void onClick(View v) {
		// Does nothing while the activity holds no dialog.
		if (callback.activity.noSelectionDialog != null)
			callback.activity.noSelectionDialog.show();
    }
}
