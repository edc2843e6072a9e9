/*
 * Stand-in for the Google Maps add-on, which lives on the device and is served by no registry.
 * It draws no map: it holds just what the app calls so that its store locator runs.
 */
package com.google.android.maps;

public class MapController {
	private int zoom;
	private GeoPoint center;

	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}
}
