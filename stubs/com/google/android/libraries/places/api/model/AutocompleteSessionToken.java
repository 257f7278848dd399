package com.google.android.libraries.places.api.model;

import java.util.UUID;

/** Stand-in for the Places SDK's AutocompleteSessionToken (see Place): groups the lookups of one search. */
public final class AutocompleteSessionToken {
	public final String id;

	private AutocompleteSessionToken(String id) {
		this.id = id;
	}

	public static AutocompleteSessionToken newInstance() {
		return new AutocompleteSessionToken(UUID.randomUUID().toString());
	}
}
