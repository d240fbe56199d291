package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Play services' MapFragment (not served by any registry), written from this
 * project's calls: a platform Fragment (usable as a layout's &lt;fragment&gt;) whose view is the
 * plain map view of its GoogleMap.
 */
public class MapFragment extends Fragment {

	private GoogleMap map;

	public GoogleMap getMap() {
		// Never null here; the library's getMap gives null before its view exists.
		if (map == null)
			map = new GoogleMap(getActivity());
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = getMap().view;
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
		return view;
	}
}
