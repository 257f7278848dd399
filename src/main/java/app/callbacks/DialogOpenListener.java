/*
 * Shows the dialog it was built with each time its view is clicked, without building a new one.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

public final class DialogOpenListener implements View.OnClickListener
{
    public final Dialog dialog;

    public DialogOpenListener(final AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view)
    {
        dialog.show();
    }
}
