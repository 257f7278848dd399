package app.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseDataAdapter;
import app.core.DateRecord;
import app.selection.ResultListener;
import app.selection.TradePlateState;

/**
 * Holds the date records plus the source and state that StartDriveClickListener reads.
 */
public final class DriveItemAdapter extends BaseDataAdapter<DateRecord> {
    public List<DateRecord> items;
    public TradePlateState selectedSourceState;
    public ResultListener selectedSource;

    public DriveItemAdapter(Context context, ArrayList<DateRecord> items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, there is no null or bounds check here. items must be non-null and the
        // position in range.
        return items.get(position);
    }
}
