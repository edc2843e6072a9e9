/*
 * Stand-in for the Google Maps add-on, which lives on the device and is served by no registry.
 * It draws no map: it holds just what the app calls so that its store locator runs.
 */
package com.google.android.maps;

/**
 * Lacks the add-on's getLatitudeE6 and getLongitudeE6 getters.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
