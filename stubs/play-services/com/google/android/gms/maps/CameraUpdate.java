// Stand-in for the maps API of Google Play services (a renderer, not rebuilt): where the camera goes,
// a point at a zoom or a box with a padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;
	final LatLngBounds bounds;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}

	@Override
	public String toString() {
		return bounds != null ? "bounds " + bounds : "target " + target + " zoom " + zoom;
	}
}
