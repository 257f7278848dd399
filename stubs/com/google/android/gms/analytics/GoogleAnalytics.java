package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which is not served here: 17.0.0 is an
 * empty shell and 8.4.0 clashes with current Play services. Hands out trackers that keep the hits they are
 * sent; nothing leaves the device.
 */
public final class GoogleAnalytics {
	private static GoogleAnalytics instance;
	public boolean dryRun;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}
}
