/*
 * Holds a string and shows it in a TextView; apply casts the view without checking, so it must be
 * a TextView.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

/**
 * Shows a text in a TextView.
 */
public final class StringBinder {

    public final Class<TextView> viewClass = TextView.class;
    public final String value;

    public StringBinder(String value) {
        this.value = value;
    }

    public void apply(View view) {
        ((TextView) view).setText(value);
    }
}
