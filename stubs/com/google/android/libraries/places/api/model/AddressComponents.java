package com.google.android.libraries.places.api.model;

import java.util.Collections;
import java.util.List;

/** Stand-in for the Places SDK's AddressComponents (see Place): the components of one address, in order. */
public final class AddressComponents {
	private final List<AddressComponent> components;

	public AddressComponents(List<AddressComponent> components) {
		this.components = Collections.unmodifiableList(components);
	}

	public List<AddressComponent> asList() { return components; }
}
