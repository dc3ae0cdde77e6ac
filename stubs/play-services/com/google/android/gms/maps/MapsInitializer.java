// Stand-in for the maps API of Google Play services (a renderer, not rebuilt): nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
	/**
	 * Does nothing here; the real one readies the maps factories.
	 */
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}
