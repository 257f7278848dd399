package app.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import au.com.telvito.R;

import app.util.AppUtils;

/**
 * A text with a checkbox icon at its end. checked holds the state; an invalid box is shown on the
 * invalid-field colour.
 */
public final class CheckableView extends TextView {

    public boolean checked;

    public CheckableView(Context context) {
        super(context);
        setChecked(false);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setCompoundDrawablesWithIntrinsicBounds(0, 0, checked ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked, 0);
    }

    public void setValid(boolean valid) {
        setBackgroundColor(valid ? Color.TRANSPARENT : AppUtils.getColor(R.color.invalid_field));
    }
}
