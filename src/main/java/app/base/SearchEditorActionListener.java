/*
 * Applies the search box text to the vehicle list when the keyboard's Done action fires, then
 * drops focus and hides the keyboard.
 */
package app.base;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.adapters.VehicleListAdapter;
import app.util.AppUtils;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final StartDriveActivity activity;
    public final TextView searchBox;

    public SearchEditorActionListener(StartDriveActivity activity, TextView searchBox) {
        this.activity = activity;
        this.searchBox = searchBox;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String searchText = searchBox.getText().toString();
            VehicleListAdapter adapter = activity.vehicleAdapter;
            // Regroups only when the text changed, so pressing Done again with the same text does
            // no work.
            if (!adapter.searchText.equals(searchText)) {
                adapter.searchText = searchText;
                adapter.regroup();
            }
            searchBox.clearFocus();
            AppUtils.hideKeyboard(activity);
        }
        // Returns false for every action, so none is reported as consumed.
        return false;
    }
}
