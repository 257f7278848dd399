/*
 * Only a place id travels back in the result intent, and getPlaceFromIntent looks it up again in
 * the address list.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.AddressList;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/**
 * Stand-in for the Places SDK's Autocomplete widget (Places is not served here, see Places): builds the intent
 * that starts AutocompleteActivity and reads the place or status from the intent it answers with.
 */
public final class Autocomplete {
	static final String EXTRA_PLACE_ID = "places.placeId";
	static final String EXTRA_STATUS_CODE = "places.statusCode";
	static final String EXTRA_STATUS_MESSAGE = "places.statusMessage";
	static final String EXTRA_BOUNDS = "places.bounds";

	public static Place getPlaceFromIntent(Intent intent) {
		return AddressList.find(intent.getStringExtra(EXTRA_PLACE_ID));
	}

	public static Status getStatusFromIntent(Intent intent) {
		return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.ERROR), intent.getStringExtra(EXTRA_STATUS_MESSAGE));
	}

	public static final class IntentBuilder {
		private final Intent intent = new Intent();

		/**
		 * The fields list is ignored, so the place read back carries all its fields.
		 */
		public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
			intent.putExtra("places.mode", mode.name());
		}

		public IntentBuilder setTypeFilter(TypeFilter typeFilter) {
			intent.putExtra("places.typeFilter", typeFilter.name());
			return this;
		}

		public IntentBuilder setLocationRestriction(RectangularBounds bounds) {
			intent.putExtra(EXTRA_BOUNDS, new double[]{bounds.southwest.latitude, bounds.southwest.longitude,
					bounds.northeast.latitude, bounds.northeast.longitude});
			return this;
		}

		public Intent build(Context context) {
			if (!Places.isInitialized()) {
				throw new IllegalStateException("Places must be initialized first.");
			}
			return new Intent(intent).setClass(context, AutocompleteActivity.class);
		}
	}
}
