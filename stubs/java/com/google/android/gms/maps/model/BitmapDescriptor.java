package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' BitmapDescriptor (not served by any registry): the drawable
 * resource a marker shows.
 */
public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** Read by the map stand-in to draw the marker. */
	public int getResourceId() {
		return resourceId;
	}
}
