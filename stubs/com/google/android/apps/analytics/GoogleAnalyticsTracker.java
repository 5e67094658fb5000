// Stand-in for the Google Analytics v1 SDK tracker: every call does nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		return true;
	}

	/**
	 * Records nothing; the real tracker stores page views for dispatch.
	 */
	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void stopSession() {
	}
}
