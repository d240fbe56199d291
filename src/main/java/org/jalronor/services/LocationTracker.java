/*
 * Requests updates from each enabled provider among GPS and network. It reports the first fix, or
 * after 30 seconds the newest last known position, to a single listener on the main thread.
 * setOnMyLocationChangedListener both stores the listener and starts the search, so it is meant to
 * be called once per instance. report uses done so that later fixes or a late timeout do nothing,
 * and it removes the updates and the pending timeout.
 */
package org.jalronor.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Gets one position fix from the GPS and network providers and reports it once, on the main
 * thread, to the listener set with setOnMyLocationChangedListener: "latitude,longitude", or null
 * when no provider is enabled or no fix (and no last known position) came within the timeout.
 */
public class LocationTracker {
	private static final String log_tag = "LocationTracker";
	/**
	 * The timeout is 30000 ms; when it expires, the timeout Runnable falls back to the last known
	 * positions.
	 */
	private static final long TIMEOUT = 30000;
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	public interface OnMyLocationChangedListener {
		void onLocationChangedListener(String coords);
	}

	private LocationManager locationManager;
	private Handler handler;
	private OnMyLocationChangedListener listener;
	/**
	 * done is set by the first report and never cleared, so an instance reports at most once.
	 */
	private boolean done = false;

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private Runnable timeout = new Runnable() {
		@Override
		public void run() {
			report(getLastKnownLocation());
		}
	};

	public LocationTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Sets the listener and starts looking for the position.
	 */
	public void setOnMyLocationChangedListener(OnMyLocationChangedListener listener) {
		this.listener = listener;
		boolean requested = false;
		try {
			for (String provider : PROVIDERS) {
				if (locationManager.isProviderEnabled(provider)) {
					// A minimum time and distance of 0 asks for every update. Updates arrive on
					// the main looper, the same thread as the handler, so report is never run by
					// two threads at once.
					locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
					requested = true;
				}
			}
		} catch (Exception e) {
			// no such provider, or no location permission
			e.printStackTrace();
		}
		// If the network request throws after GPS was already requested, requested is still true,
		// so the timeout is still posted.
		if (requested) {
			handler.postDelayed(timeout, TIMEOUT);
		} else {
			// reported on the main thread after the caller has finished its setup
			handler.post(new Runnable() {
				@Override
				public void run() {
					report(null);
				}
			});
		}
	}

	private Location getLastKnownLocation() {
		Location best = null;
		try {
			for (String provider : PROVIDERS) {
				Location l = locationManager.getLastKnownLocation(provider);
				// Keeps the fix with the latest getTime across the providers: a GPS fix at time
				// 1000 and a network fix at 2000 give the network fix. The result is null when
				// neither provider has a fix.
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return best;
	}

	/**
	 * Reports the first result only and stops listening.
	 */
	private void report(Location location) {
		if (done)
			return;
		done = true;
		// Cancelling the timeout stops it from calling report after a live fix, and removeUpdates
		// stops further onLocationChanged calls.
		handler.removeCallbacks(timeout);
		try {
			locationManager.removeUpdates(locationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String coords = null;
		// The coordinates use the default double formatting, for example "23.7937,90.4066". A null
		// location reports null.
		if (location != null)
			coords = location.getLatitude() + "," + location.getLongitude();
		Log.d(log_tag, "Location: " + coords);
		if (listener != null)
			listener.onLocationChangedListener(coords);
	}
}
