/*
 * Lists DateRecord entries as two-line rows showing the label and formatted date, and gives each
 * row a StartDriveClickListener bound to that record. The listener reads selectedSource and
 * selectedSourceState from this adapter when a row is tapped.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseDataAdapter;
import app.core.DateRecord;
import app.selection.SelectionListener;
import app.selection.TradePlateState;
import app.util.DateFormats;

public final class DriveItemAdapter extends BaseDataAdapter<DateRecord> {
    public List<DateRecord> items;
    public TradePlateState selectedSourceState;
    public SelectionListener selectedSource;

    public DriveItemAdapter(Context context, ArrayList<DateRecord> items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * One row per record: its label, and its date when it has one. A tap goes to
     * StartDriveClickListener.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DateRecord record = items.get(position);
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(record.label);
        ((TextView) row.findViewById(android.R.id.text2)).setText(record.date == null ? "" : DateFormats.dateFormat.format(record.date));
        // A new listener is set on every bind, so a recycled row always acts on the record it
        // currently shows.
        row.setOnClickListener(new StartDriveClickListener(this, record));
        return row;
    }
}
