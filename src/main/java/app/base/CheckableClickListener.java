package app.base;

import android.view.View;

import app.widget.CheckableView;

/**
 * Listener that toggles the checked state of a CheckableView when it is clicked.
 */
public final class CheckableClickListener implements View.OnClickListener {

    @Override
    public void onClick( View theView ) {
        // Attach only to CheckableView instances, otherwise this cast throws.
        CheckableView checkView = ( CheckableView )theView;
        checkView.setChecked( !checkView.checked );
    }
}
