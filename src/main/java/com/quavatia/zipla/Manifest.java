package com.quavatia.zipla;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	/**
	 * Permission name strings defined under this app's package.
	 */
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.quavatia.zipla.permission.MAPS_RECEIVE";
		public static final String C2D_MESSAGE = "com.quavatia.zipla.permission.C2D_MESSAGE";
	}
}
