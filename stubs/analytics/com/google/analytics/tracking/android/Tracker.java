// Stand-in for Google Analytics' Tracker: takes the app's events and sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {
	public void trackEvent(String category, String action, String label, Long value) {
	}
}
