package com.google.android.libraries.places.api.model;

/** Stand-in for the Places SDK's AutocompletePrediction (see Place): a place found for a query. */
public final class AutocompletePrediction {
	private final String placeId;

	public AutocompletePrediction(String placeId) {
		this.placeId = placeId;
	}

	public String getPlaceId() { return placeId; }
}
