/*
 * Lazily creates analytics trackers, one per TrackerName key, all for the same property id, and
 * caches them for as long as the process lives. getSharedPreference returns the default
 * SharedPreferences of the context it is given.
 */
package org.jalronor.tapurtupur;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application class (named in the manifest). It hands out the analytics trackers, one per
 * TrackerName, made on first use, and the app's default preferences.
 */
public class MyApplication extends Application {
	private static final String PROPERTY_ID = "UA-00000000-1";

	/**
	 * APP_TRACKER: the tracker the screens report their views to.
	 */
	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * synchronized so that two threads asking at the same time for a missing tracker cannot both
	 * create one; the map is touched only inside this method.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTrackers.put(trackerId, analytics.newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}

	/**
	 * The preferences come from the context passed in; this application instance is not used for
	 * them.
	 */
	public SharedPreferences getSharedPreference(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
