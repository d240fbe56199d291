package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' Tracker (not served by any registry), written from this
 * project's calls: send() records the hit, with the current screen name under "&cd", in memory.
 */
public class Tracker {

	final String trackingId;
	final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> recorded = new HashMap<String, String>(hit);
		if (screenName != null)
			recorded.put("&cd", screenName);
		hits.add(recorded);
	}
}
