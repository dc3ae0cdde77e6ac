// Stand-in for the maps API of Google Play services (a renderer, not rebuilt): a support-library
// fragment holding a GoogleMap stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.createView(inflater.getContext());
	}

	/**
	 * Never null, unlike the real one before its view exists.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
