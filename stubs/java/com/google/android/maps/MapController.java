/*
 * Stand-in for the Google Maps add-on, which lives on the device and is served by no registry.
 * It draws no map: it holds just what the app calls so that its store locator runs.
 */
package com.google.android.maps;

public class MapController {
	public int setZoom(int zoomLevel) {
		return zoomLevel;
	}

	/**
	 * Empty here, while the add-on pans the map to the point.
	 */
	public void animateTo(GeoPoint point) {
	}
}
