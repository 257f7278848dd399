/*
 * Handles the button of an automatic loan-layout row. It shows a conflict dialog whose only
 * button, OK, is set as the negative button and runs action 4, ACTION_LOAN_OUT, for the row's
 * current group and child indices. Closing the dialog any other way takes no action.
 */
package app.adapters;

import android.content.DialogInterface;
import android.view.View;

import au.com.telvito.App;
import au.com.telvito.R;

public final class ConflictDialogListener implements View.OnClickListener
{
    public final AgendaListAdapter adapter;
    public final AgendaListAdapter.ListItemHolder holder;

    @Override
    public void onClick(View view)
    {
        final android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(adapter.context);
        alert.setTitle(App.instance.getResources().getString(R.string.drive_dialog_conflict_button_click_title));
        alert.setMessage(App.instance.getResources().getString(R.string.drive_dialog_conflict_button_click_message));
        alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                AgendaListAdapter.performAction(adapter, holder.groupIndex, holder.childIndex, 4);
            }
        }).show();
    }

    public ConflictDialogListener(AgendaListAdapter adapter, AgendaListAdapter.ListItemHolder holder)
    {
        this.adapter = adapter;
        this.holder  = holder;
    }
}
