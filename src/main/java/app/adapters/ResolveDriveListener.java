/*
 * Sends action 7, ACTION_RESOLVE, for a manual loan-layout row, so performAction opens the booking
 * update screen with that row's drive bundle.
 */
package app.adapters;

import android.view.View;

public final class ResolveDriveListener implements View.OnClickListener
{
    public final AgendaListAdapter adapter;
    public final AgendaListAdapter.ListItemHolder holder;

    public ResolveDriveListener(AgendaListAdapter adapter, AgendaListAdapter.ListItemHolder holder)
    {
        this.adapter = adapter;
        this.holder  = holder;
    }

    @Override
    public void onClick(View view)
    {
        AgendaListAdapter.performAction(adapter, holder.groupIndex, holder.childIndex, 7);
    }
}
