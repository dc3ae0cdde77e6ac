// Stand-in for the maps API of Google Play services (a renderer, not rebuilt): a marker's icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
