/*
 * Runs performAction with the loan-layout holder's current action and indices, read at click time,
 * so a recycled row acts on the item it most recently showed.
 */
package app.adapters;

import android.view.View;

public final class ChildActionListener implements View.OnClickListener
{
    public final AgendaListAdapter adapter;
    public final AgendaListAdapter.ListItemHolder holder;

    public ChildActionListener(AgendaListAdapter adapter, AgendaListAdapter.ListItemHolder holder)
    {
        this.adapter = adapter;
        this.holder  = holder;
    }

    @Override
    public void onClick(View view)
    {
        AgendaListAdapter.performAction(adapter, holder.groupIndex, holder.childIndex, holder.action);
    }
}
