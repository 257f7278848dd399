package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for the Places SDK's RectangularBounds (see Place): a box from its south-west to its north-east corner. */
public final class RectangularBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	private RectangularBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
		return new RectangularBounds(southwest, northeast);
	}

	public boolean contains(LatLng point) {
		return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
				&& point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
	}
}
