// Stand-in for the maps API of Google Play services (a renderer, not rebuilt): a framework fragment
// holding a GoogleMap stand-in.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	final GoogleMap map = new GoogleMap();

	public static MapFragment newInstance() {
		return new MapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.createView(inflater.getContext());
	}

	/**
	 * Never null here; the real one is null until its view exists.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
