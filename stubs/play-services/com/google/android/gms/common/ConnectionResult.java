// Stand-in for Google Play services (not served by any registry here): why a client failed to connect.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SERVICE_MISSING = 1;

	final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}
}
