package app.binding;

import android.view.View;
import android.widget.TextView;

/**
 * Shows a string resource, given by its id, in a TextView.
 */
public final class IntBinder {

    public final Class<TextView> viewClass = TextView.class;
    public final int value;

    public IntBinder(int value) {
        this.value = value;
    }

    public void apply(View view) {
        ((TextView) view).setText(value);
    }
}
