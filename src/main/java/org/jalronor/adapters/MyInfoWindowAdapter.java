/*
 * Supplies the body of the map's info window from one view inflated in the constructor and
 * refilled for each marker. Every call must therefore set both texts and the snippet's visibility
 * afresh.
 */
package org.jalronor.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.jalronor.tapurtupur.R;

/**
 * The map's info window content: the marker's title over its snippet (the address).
 */
public class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	private final View contents;

	public MyInfoWindowAdapter(Activity activity) {
		contents = activity.getLayoutInflater().inflate(R.layout.info_window, null);
	}

	/**
	 * null keeps the map's default window frame around getInfoContents.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		((TextView) contents.findViewById(R.id.info_window_title)).setText(marker.getTitle());
		TextView snippet = (TextView) contents.findViewById(R.id.info_window_snippet);
		snippet.setText(marker.getSnippet());
		// The snippet row is hidden when the marker has no snippet or an empty one, so the title
		// stands alone.
		snippet.setVisibility(marker.getSnippet() == null || marker.getSnippet().equals("")
				? View.GONE : View.VISIBLE);
		return contents;
	}
}
