/*
 * Answers come from the bundled address list through tasks already complete, while the SDK asks
 * Google's server and completes later.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.AddressList;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Places SDK's PlacesClient (see Places): answers from the stand-in's address list, at once,
 * through completed tasks.
 */
public final class PlacesClient {

	public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
		List<AutocompletePrediction> predictions = new ArrayList<>();
		for (Place place : AddressList.search(request.query, request.country, request.locationRestriction)) {
			predictions.add(new AutocompletePrediction(place.getId()));
		}
		return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
	}

	/**
	 * placeFields is ignored here, so every place comes back with all its fields.
	 */
	public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
		Place place = AddressList.find(request.placeId);
		if (place == null) {
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: " + request.placeId)));
		}
		return Tasks.forResult(new FetchPlaceResponse(place));
	}
}
