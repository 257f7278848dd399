/*
 * Runs performAction with the test-drive holder's current action and indices, read at click time,
 * so the click follows whatever actionFor chose at the latest bind.
 */
package app.adapters;

import android.view.View;

public final class TestDriveActionListener implements View.OnClickListener
{
    public final AgendaListAdapter adapter;
    public final AgendaListAdapter.TestDriveItemHolder holder;


    public TestDriveActionListener(AgendaListAdapter adapter, AgendaListAdapter.TestDriveItemHolder holder)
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
