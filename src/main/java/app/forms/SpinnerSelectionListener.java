/*
 * Item-selection listener that restyles its spinner each time an item is picked; the selected
 * position and id are ignored.
 */
package app.forms;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import au.com.telvito.presentation.widgets.NoDefaultSpinner;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final Spinner spinner;

    public SpinnerSelectionListener(NoDefaultSpinner noDefaultSpinner) {
        this.spinner = noDefaultSpinner;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Selecting any item reapplies the normal dark or light background for the spinner's
        // container.
        FormValidator.applySpinnerBackground(this.spinner);
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
