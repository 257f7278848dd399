/*
 * Moves focus to one fixed text field whenever its spinner reports a selection, or reports that
 * nothing is selected. ActivityLogin uses it to jump from the timezone choice to the dealership
 * telephone field.
 */
package au.com.telvito.presentation.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

public final class FocusOnSelectListener implements AdapterView.OnItemSelectedListener {
    public final TextView target;

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        this.target.requestFocus();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
        this.target.requestFocus();
    }

    public FocusOnSelectListener(TextView target) {
        this.target = target;
    }
}
