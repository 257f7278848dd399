package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics Tracker (not served here, see GoogleAnalytics). Every hit sent is kept,
 * in order, with the tracking id and the screen name set at the time it was sent.
 */
public final class Tracker {
	public final String trackingId;
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(params);
		hit.put("trackingId", trackingId);
		if (screenName != null) {
			hit.put("screenName", screenName);
		}
		hits.add(hit);
	}
}
