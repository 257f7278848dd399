package app.base;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * Base of the adapters that show a list of records; the row id is the position.
 */
public abstract class BaseDataAdapter<T> extends BaseAdapter {
    public final Context context;

    public BaseDataAdapter(Context context) {
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
