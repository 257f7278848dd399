/*
 * Passes the tapped row's displayed text to the dealership select callback; taps are ignored when
 * no callback was given.
 */
package au.com.telvito.presentation.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Listener for dealership select events
 * 
 */
public final class DealerItemClickListener implements AdapterView.OnItemClickListener {

	public final ActivitySelectDealer.DealershipSelectListener callback;

	public DealerItemClickListener(ActivitySelectDealer.DealershipSelectListener callback) {
		this.callback = callback;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View page, int position, long itemId) {
		if (this.callback != null) {
			// Each row view must be a TextView. The name comes from its text, not from the
			// position.
			String dealerName = ((TextView) page).getText().toString();

			this.callback.onDealershipSelected(dealerName);
		}
	}

}
