package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

/** Stand-in for the Places SDK's AutocompletePrediction (see Place): a place found for a query. */
public final class AutocompletePrediction {
	private final String placeId;
	private final String fullText;

	public AutocompletePrediction(String placeId, String fullText) {
		this.placeId = placeId;
		this.fullText = fullText;
	}

	public String getPlaceId() { return placeId; }

	/** The place's whole address; the style, when given, covers all of it. */
	public SpannableString getFullText(CharacterStyle style) {
		SpannableString text = new SpannableString(fullText);
		if (style != null) {
			text.setSpan(style, 0, fullText.length(), 0);
		}
		return text;
	}
}
