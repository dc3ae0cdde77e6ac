// Stand-in for the maps API of Google Play services (a renderer, not rebuilt): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
	final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}
}
