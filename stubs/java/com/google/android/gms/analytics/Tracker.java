package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Play services' Tracker (not served by any registry), written from this
 * project's calls: it takes the screen names and hits and sends nothing anywhere.
 */
public class Tracker {

	public void setScreenName(String screenName) {
	}

	/**
	 * Drops the hit; the real Tracker sends it.
	 */
	public void send(Map<String, String> hit) {
	}
}
