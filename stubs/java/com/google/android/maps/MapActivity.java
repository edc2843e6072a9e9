/*
 * Stand-in for the Google Maps add-on, which lives on the device and is served by no registry.
 * It draws no map: it holds just what the app calls so that its store locator runs.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
