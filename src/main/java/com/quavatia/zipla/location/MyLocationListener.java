/*
 * Hands each fix the LocationManager reports to Global.self.UpdateLocation, which keeps the last
 * non-null one as the location the screens read.
 */
package com.quavatia.zipla.location;

import android.location.Location;
import android.location.LocationListener;

import com.quavatia.zipla.utils.Global;

/**
 * LocationManager listener that LocationHandler falls back on when the location client fails: each
 * fix goes to Global.
 */
public class MyLocationListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
		Global.self.UpdateLocation(location);
	}
}
