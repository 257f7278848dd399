/*
 * Holds the query and filters as public fields, where the SDK's request offers getters.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

/** Stand-in for the Places SDK's FindAutocompletePredictionsRequest (see Places): a query, its country and filters. */
public final class FindAutocompletePredictionsRequest {
	public final String query;
	public final String country;
	public final TypeFilter typeFilter;
	public final RectangularBounds locationRestriction;
	public final AutocompleteSessionToken sessionToken;

	private FindAutocompletePredictionsRequest(Builder b) {
		query = b.query;
		country = b.country;
		typeFilter = b.typeFilter;
		locationRestriction = b.locationRestriction;
		sessionToken = b.sessionToken;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private String query = "";
		private String country;
		private TypeFilter typeFilter;
		private RectangularBounds locationRestriction;
		private AutocompleteSessionToken sessionToken;

		/**
		 * A null query is kept as an empty string in this stub, while the SDK's query stays null.
		 */
		public Builder setQuery(String query) { this.query = query == null ? "" : query; return this; }

		public Builder setCountry(String country) { this.country = country; return this; }

		public Builder setTypeFilter(TypeFilter typeFilter) { this.typeFilter = typeFilter; return this; }

		public Builder setLocationRestriction(RectangularBounds bounds) { this.locationRestriction = bounds; return this; }

		public Builder setSessionToken(AutocompleteSessionToken token) { this.sessionToken = token; return this; }

		public FindAutocompletePredictionsRequest build() { return new FindAutocompletePredictionsRequest(this); }
	}
}
