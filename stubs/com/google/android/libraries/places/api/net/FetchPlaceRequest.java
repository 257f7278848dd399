package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

/** Stand-in for the Places SDK's FetchPlaceRequest (see Places): the place id of a prediction to fetch. */
public final class FetchPlaceRequest {
	public final String placeId;
	public final List<Place.Field> placeFields;

	private FetchPlaceRequest(String placeId, List<Place.Field> placeFields) {
		this.placeId = placeId;
		this.placeFields = placeFields;
	}

	public static FetchPlaceRequest newInstance(String placeId, List<Place.Field> placeFields) {
		return new FetchPlaceRequest(placeId, placeFields);
	}
}
