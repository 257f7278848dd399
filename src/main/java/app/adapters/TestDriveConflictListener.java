/*
 * Handles the button of an automatic test-drive row by showing the conflict dialog. Its OK button,
 * set as the negative button, runs action 1, ACTION_TEST_DRIVE, which opens the start-drive screen
 * with the row's drive and a purpose taken from the hosting screen's name. Closing the dialog any
 * other way takes no action.
 */
package app.adapters;

import android.content.DialogInterface;
import android.view.View;

import au.com.telvito.App;
import au.com.telvito.R;

public final class TestDriveConflictListener implements View.OnClickListener
{
    public final AgendaListAdapter adapter;
    public final AgendaListAdapter.TestDriveItemHolder holder;

    public TestDriveConflictListener(AgendaListAdapter adapter, AgendaListAdapter.TestDriveItemHolder holder)
    {
        this.adapter = adapter;
        this.holder  = holder;
    }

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
                AgendaListAdapter.performAction(adapter, holder.groupIndex, holder.childIndex, 1);
            }
        }).show();
    }
}
