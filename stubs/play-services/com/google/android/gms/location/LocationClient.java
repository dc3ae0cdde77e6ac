// Stand-in for the location client of Google Play services (a device service, not rebuilt).
// It connects only where the Play services package is installed, and hands on to Android's
// LocationManager for the last known location.
package com.google.android.gms.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
	static final String PLAY_SERVICES = "com.google.android.gms";

	final Context context;
	final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	boolean connected = false;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	/** Reports the outcome later on the main thread, as the real client does. */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					context.getPackageManager().getPackageInfo(PLAY_SERVICES, 0);
				} catch (PackageManager.NameNotFoundException e) {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
					return;
				}
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** The newest last-known fix among the device's providers, or null. */
	public Location getLastLocation() {
		// Answers whether connected or not, unlike the real client, which throws
		// IllegalStateException when not connected.
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			Location fix = manager.getLastKnownLocation(provider);
			if (fix != null && (newest == null || fix.getTime() > newest.getTime()))
				newest = fix;
		}
		return newest;
	}
}
