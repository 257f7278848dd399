/*
 * Every text change runs a search of the address list at once, on the UI thread, with no country
 * filter; the mode and type filter extras are not read.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.AddressList;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Places SDK's autocomplete screen (Places is not served here, see Places): a search field
 * over the stand-in's address list; the picked place goes back as RESULT_OK, read by
 * Autocomplete.getPlaceFromIntent. Needs an activity entry in the app's manifest.
 */
public class AutocompleteActivity extends Activity {
	public static final int RESULT_ERROR = 2;

	public EditText searchField;
	public ListView resultList;
	private final List<Place> results = new ArrayList<>();
	private RectangularBounds bounds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		double[] box = getIntent().getDoubleArrayExtra(Autocomplete.EXTRA_BOUNDS);
		if (box != null) {
			bounds = RectangularBounds.newInstance(new LatLng(box[0], box[1]), new LatLng(box[2], box[3]));
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		searchField = new EditText(this);
		searchField.setHint("Search");
		searchField.setSingleLine(true);
		resultList = new ListView(this);
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		resultList.setAdapter(adapter);
		layout.addView(searchField);
		layout.addView(resultList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				results.clear();
				results.addAll(AddressList.search(s.toString(), null, bounds));
				adapter.clear();
				for (Place place : results) {
					adapter.add(place.getAddress());
				}
			}
		});
		resultList.setOnItemClickListener((parent, view, position, id) -> {
			// Only a click sets a result, so RESULT_ERROR is never sent and backing out leaves
			// RESULT_CANCELED.
			setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE_ID, results.get(position).getId()));
			finish();
		});
	}
}
