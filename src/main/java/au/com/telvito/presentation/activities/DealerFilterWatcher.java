/*
 * After each edit, rebuilds the adapter's visibleNames from names by a case-insensitive substring
 * match and tells the adapter to redraw. Only afterTextChanged does any work.
 */
package au.com.telvito.presentation.activities;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;

/**
 * Filters the dealership list of the adapter as the user types.
 * 
 */
public final class DealerFilterWatcher implements TextWatcher {

	public final ActivitySelectDealer.DealershipAdapter adapter;

	public DealerFilterWatcher(ActivitySelectDealer.DealershipAdapter dealerAdapter) {
		this.adapter = dealerAdapter;
	}

	@Override
	public void afterTextChanged(Editable filterText) {
		ActivitySelectDealer.DealershipAdapter dealerAdapter = this.adapter;
		String text = filterText.toString();
		// Unchanged text is skipped. filterText must already be non-null for this equals call.
		if (!dealerAdapter.filterText.equals(text)) {
			dealerAdapter.filterText = text;
			// Empty text shows the full list by sharing names rather than copying it.
			dealerAdapter.visibleNames = dealerAdapter.names;

			// keep only the names containing the filter text, ignoring case
			if (text != null && text.length() > 0) {
				dealerAdapter.visibleNames = new ArrayList<>();
				for (String item : (ArrayList<String>) dealerAdapter.names) {
					// Both sides are lowercased before the substring test, so "ab" matches "xAbc".
					if (item.toLowerCase().contains(dealerAdapter.filterText.toLowerCase())) {
						dealerAdapter.visibleNames.add(item);
					}
				}
			}
			dealerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}
}
