/*
 * Opens the given spinner's dropdown as soon as another spinner reports a selection, or reports
 * none. ActivityLogin attaches it to the country spinner, so choosing a country opens the timezone
 * list.
 */
package au.com.telvito.presentation.activities;

import android.view.View;
import android.widget.AdapterView;

import au.com.telvito.presentation.widgets.NoDefaultSpinner;

public final class SpinnerClickListener implements AdapterView.OnItemSelectedListener {
    public final NoDefaultSpinner spinner;

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        this.spinner.performClick();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
        this.spinner.performClick();
    }

    public SpinnerClickListener(NoDefaultSpinner spinner) {
        this.spinner = spinner;
    }
}
