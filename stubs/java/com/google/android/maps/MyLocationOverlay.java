/*
 * Stand-in for the Google Maps add-on, which lives on the device and is served by no registry.
 * It draws no map: it holds just what the app calls so that its store locator runs.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/**
	 * Always true here and starts no location updates, unlike the add-on.
	 */
	public boolean enableMyLocation() {
		return true;
	}

	public void disableMyLocation() {
	}
}
