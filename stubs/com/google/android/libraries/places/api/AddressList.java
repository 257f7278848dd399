package com.google.android.libraries.places.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Part of the Places stand-in (Places is not served here and Google's server can't be had), not of the Places
 * API: the address list shipped beside it (addresses.tsv, on the class path) and the search its lookups run.
 */
public final class AddressList {
	private static final String[] TYPES = {"subpremise", "street_number", "route", "locality",
			"administrative_area_level_2", "administrative_area_level_1", "postal_code", "country"};
	private static List<Place> places;

	public static synchronized List<Place> all() {
		if (places == null) {
			places = load();
		}
		return places;
	}

	public static Place find(String placeId) {
		for (Place place : all()) {
			if (place.getId().equals(placeId)) {
				return place;
			}
		}
		return null;
	}

	/**
	 * The places holding at least two thirds of the query's words (a word of a component's long or short name;
	 * the last query word, still being typed, may be the start of one), best first; only those in the country
	 * (ISO code) and bounds when these are given.
	 */
	public static List<Place> search(String query, String country, RectangularBounds bounds) {
		List<String> words = words(query);
		List<Place> found = new ArrayList<>();
		List<Integer> scores = new ArrayList<>();
		if (words.isEmpty()) {
			return found;
		}
		for (Place place : all()) {
			if (country != null && !country.equalsIgnoreCase(componentOf(place, "country").getShortName())) {
				continue;
			}
			if (bounds != null && !bounds.contains(place.getLatLng())) {
				continue;
			}
			Set<String> placeWords = new HashSet<>(words(place.getAddress()));
			for (AddressComponent component : place.getAddressComponents().asList()) {
				placeWords.addAll(words(component.getName()));
				placeWords.addAll(words(component.getShortName()));
			}
			int score = 0;
			for (int i = 0; i < words.size(); i++) {
				if (placeWords.contains(words.get(i)) || i == words.size() - 1 && startsOne(placeWords, words.get(i))) {
					score++;
				}
			}
			if (score * 3 >= words.size() * 2) {
				int i = 0;
				while (i < scores.size() && scores.get(i) >= score) {
					i++;
				}
				scores.add(i, score);
				found.add(i, place);
			}
		}
		return found;
	}

	private static boolean startsOne(Set<String> placeWords, String prefix) {
		for (String word : placeWords) {
			if (word.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private static AddressComponent componentOf(Place place, String type) {
		for (AddressComponent component : place.getAddressComponents().asList()) {
			if (component.getTypes().contains(type)) {
				return component;
			}
		}
		return new AddressComponent("", "", Collections.<String>emptyList());
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	// Columns: placeId lat lng, then long (and for route, state and country short) names in TYPES order.
	private static List<Place> load() {
		List<Place> list = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				AddressList.class.getResourceAsStream("addresses.tsv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] c = line.split("\t", -1);
				String unit = c[3], number = c[4], routeShort = c[6], locality = c[7], stateShort = c[10],
						postcode = c[11], country = c[12];
				String[][] names = {{unit, unit}, {number, number}, {c[5], routeShort}, {locality, locality},
						{c[8], c[8]}, {c[9], stateShort}, {postcode, postcode}, {country, c[13]}};
				List<AddressComponent> components = new ArrayList<>();
				for (int i = 0; i < TYPES.length; i++) {
					if (!names[i][0].isEmpty()) {
						components.add(new AddressComponent(names[i][0], names[i][1],
								i >= 3 && i <= 5 || i == 7 ? Arrays.asList(TYPES[i], "political") : Collections.singletonList(TYPES[i])));
					}
				}
				String name = (unit.isEmpty() ? "" : unit + "/") + number + " " + routeShort;
				String address = name + ", " + locality + " " + stateShort + " " + postcode + ", " + country;
				list.add(new Place(c[0], name, address, new LatLng(Double.parseDouble(c[1]), Double.parseDouble(c[2])),
						new AddressComponents(components)));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Places stand-in: cannot read addresses.tsv", e);
		}
		return Collections.unmodifiableList(list);
	}
}
