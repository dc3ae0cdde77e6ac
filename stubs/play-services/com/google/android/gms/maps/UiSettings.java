// Stand-in for the maps API of Google Play services (a renderer, not rebuilt): the map's controls.
package com.google.android.gms.maps;

public final class UiSettings {
	/**
	 * Only stored; the real settings change the map's controls.
	 */
	boolean myLocationButton = true, gestures = true, zoomControls = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		gestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}
}
