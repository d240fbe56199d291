/*
 * Shows a single place on a map. The launching intent supplies "lat" and "lng" as strings, plus a
 * "name" and an "address" that become the marker's title and snippet. The camera is placed on the
 * marker at zoom 15 and then animated to 17 over two seconds.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.jalronor.common.ViewUpdater;
import org.jalronor.defines.MyLocal;

public class MapActivity extends Activity {

	private GoogleMap map;

	final int RQS_GooglePlayServices = 1;

	Double lat, lng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLocal.setLocale(this);
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but still before setContentView, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mapview);
		ViewUpdater.updateTextView(this, (ViewGroup) findViewById(R.id.root_map_activity));
		Bundle bun = getIntent().getExtras();
		try {
			// Coordinates arrive as strings. Without both there is nothing to show, so the
			// screen closes.
			lat = Double.parseDouble(bun.getString("lat"));
			lng = Double.parseDouble(bun.getString("lng"));
		} catch (Exception e) {
			finish();
			// A missing extras bundle, a missing value and unparsable text all land here; the
			// return stops onCreate, since finish alone would let the map code run with null
			// coordinates.
			return;
		}
		String title = bun.getString("name");
		String snippet = bun.getString("address");
		map = ((MapFragment) getFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		LatLng POSITION = new LatLng(lat, lng);
		map.addMarker(new MarkerOptions()
				.position(POSITION)
				.title(title)
				.snippet(snippet)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.map_marker)));
		// The instant move comes first, so the zoom animation starts already centred on the
		// marker.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(POSITION, 15));

		// Zoom in, animating the camera.
		map.animateCamera(CameraUpdateFactory.zoomTo(17), 2000,
				null);

	}

}
