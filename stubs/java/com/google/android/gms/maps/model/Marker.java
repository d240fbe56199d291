package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for Google Play services' Marker (not served by any registry), written from this
 * project's calls: a marker on a GoogleMap stand-in, which draws it and its info window.
 */
public final class Marker {

	private final GoogleMap map;
	private LatLng position;
	private final String title;
	private String snippet;
	private boolean draggable;

	/** Made by GoogleMap.addMarker. */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** A shown info window keeps its text until it is shown again. */
	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public boolean isDraggable() {
		return draggable;
	}

	/** A draggable marker is dragged after a long press on it. */
	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}
}
