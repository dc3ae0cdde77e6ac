// Stand-in for the maps API of Google Play services (a renderer, not rebuilt): a point on the map.
package com.google.android.gms.maps.model;

import java.util.Locale;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	/**
	 * No clamping or wrapping here, unlike the real LatLng.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "%.5f,%.5f", latitude, longitude);
	}
}
