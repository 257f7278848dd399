package app.base;

import android.view.View;

import app.widget.CheckableView;

/**
 * Toggles a checkbox of the vehicle fields form when it is tapped.
 */
public final class PhotoCoordinator implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        CheckableView checkable = (CheckableView) view;
        checkable.setChecked(!checkable.checked);
    }
}
