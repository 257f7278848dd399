/*
 * Lists header views built elsewhere, one per row; getView hands back the stored view itself and
 * never builds or recycles one.
 */
package app.headers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import app.draw.ListHeaderView;

/**
 * Shows prepared header views, one per row, as they are.
 */
public final class LeadSourceArrayAdapter extends BaseAdapter {
    public final List<ListHeaderView> headers;

    public LeadSourceArrayAdapter(List<ListHeaderView> headers) {
        this.headers = headers;
    }

    @Override
    public int getCount() {
        return headers.size();
    }

    @Override
    public Object getItem(int position) {
        return headers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // False for every position, so none of these rows count as clickable or selectable items.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call returns the same view instance for that position; convertView is ignored.
        return headers.get(position);
    }
}
