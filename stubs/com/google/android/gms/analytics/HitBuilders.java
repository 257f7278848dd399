package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders (not served here, see GoogleAnalytics): each builds the
 * parameter map of one hit for Tracker.send.
 */
public final class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> params = new HashMap<>();

		public EventBuilder() {
			params.put("hitType", "event");
		}

		public EventBuilder setCategory(String category) {
			params.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("action", action);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(params);
		}
	}

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> params = new HashMap<>();
			params.put("hitType", "screenview");
			return params;
		}
	}
}
