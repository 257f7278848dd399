/*
 * Receives the loaded users for an assignment, sorts them in place by UserProfile.NAME_ORDER,
 * labels each one as "Last, First" and shows them in an AlertDialog. The same sorted list goes to
 * AssignUserClickListener, so a clicked index maps straight back to the user whose name was shown.
 */
package app.adapters;

import android.app.AlertDialog;

import app.core.ActivityEntry;
import app.core.UserProfile;
import app.network.UserQueryService;

import java.util.ArrayList;
import java.util.Collections;

public final class AssignUserDialog extends UserQueryService.NoOpListener
{
    public final AgendaListAdapter adapter;

    public final ActivityEntry booking;

    @Override
    public final void onUsersLoaded(ArrayList users)
    {
        Collections.sort(users, UserProfile.NAME_ORDER);

        String names[] = new String[users.size()];
        for (int i = 0; i < users.size(); i++)
            names[i] = String.format("%s, %s", ((UserProfile)users.get(i)).lastName, ((UserProfile)users.get(i)).firstName);

        AlertDialog.Builder dialog = new AlertDialog.Builder(adapter.context);
        dialog.setItems(names, new AssignUserClickListener(this, users));

        AlertDialog alert = dialog.create();
        alert.show();
    }

    public AssignUserDialog(AgendaListAdapter adapter, ActivityEntry booking)
    {
        super();

        this.adapter = adapter;
        this.booking = booking;
    }
}
