package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

/**
 * Stand-in for the Places SDK's entry point (Places 6.x does not resolve here, its resources break aapt 10,
 * and Google's server can't be had). Clients search the address list shipped beside it (AddressList).
 */
public final class Places {
	private static String apiKey;

	public static void initialize(Context context, String key) {
		apiKey = key;
	}

	public static boolean isInitialized() {
		return apiKey != null;
	}

	public static PlacesClient createClient(Context context) {
		if (!isInitialized()) {
			throw new IllegalStateException("Places must be initialized first.");
		}
		return new PlacesClient();
	}
}
