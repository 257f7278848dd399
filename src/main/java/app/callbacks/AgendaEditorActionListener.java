/*
 * Runs the agenda search when the keyboard's Done action fires: it filters the drive list by the
 * search box text and the current filter state, then drops focus and hides the keyboard.
 */
package app.callbacks;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import au.com.telvito.presentation.activities.ActivityAgenda;

import app.util.AppUtils;

public final class AgendaEditorActionListener implements TextView.OnEditorActionListener
{
    public final ActivityAgenda agenda;

    public AgendaEditorActionListener(final ActivityAgenda agenda)
    {
        this.agenda = agenda;
    }

    @Override
    public boolean onEditorAction(final TextView s, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            agenda.testDriveAdapter.applyFilter(agenda.searchBox.getText().toString(), agenda.filterState);
            agenda.searchBox.clearFocus();
            AppUtils.hideKeyboard(agenda);
        }

        // Returning false leaves the action unconsumed, so default editor handling still runs.
        return false;
    }
}
