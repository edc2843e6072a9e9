/*
 * Shows store locations as markers on a map, together with the device's own position. onCreate
 * zooms and centres the map, gives the files directory to Location, and starts LoadLocationsTask.
 * That task shows a cancelable progress dialog on the UI thread, builds the marker items in the
 * background, and then adds them to the shared itemized overlay and attaches it to the map. The
 * my-location overlay is switched off in onPause and on in onResume. The `dialog` field is shared
 * between the task and onDestroy, which clears it.
 */
package com.ixmetia.droid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.ixmetia.droid.api.Location;
import com.ixmetia.droid.util.FPItemizedOverlay;
import com.ixmetia.droid.util.Networking;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class StoreLocator extends MapActivity {
	/**
	 * Set by the task's onPreExecute and cleared in onDestroy, so a task that finishes late sees
	 * null.
	 */
	private ProgressDialog dialog;
	private MapView mapView;
	/**
	 * The map's own overlay list; anything added to it is drawn.
	 */
	private List<Overlay> mapOverlays;
	private MyLocationOverlay currentPosition;
	/**
	 * Filled in onPostExecute and attached to the map only after all markers are in it.
	 */
	private FPItemizedOverlay itemizedoverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = null;

		setContentView(R.layout.store_locator);

		if (! Networking.isNetworkAvailable(this)) {
			Toast.makeText(StoreLocator.this, "You don't currently have a network connection.\nIt may not be possible to load map data.", Toast.LENGTH_SHORT).show();
		}

		Log.d("com.ixmetia.droid.StoreLocator", "Loading MapView...");
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		Log.d("com.ixmetia.droid.StoreLocator", "Setting MapView zoom and controllers...");
		int maxZoom = mapView.getMaxZoomLevel();
		// Starts thirteen levels below the maximum; for a maximum of 21 the map opens at zoom 8.
		int initZoom = maxZoom - 13;
		MapController mapControl = mapView.getController();
		mapControl.setZoom(initZoom);
		// GeoPoint takes microdegrees, so this is latitude 53.0 and longitude -1.5.
		final GeoPoint gp = new GeoPoint(53000000, -1500000); // initial map centre
		mapControl.animateTo(gp);

		Log.d("com.ixmetia.droid.StoreLocator", "Loading map marker...");
		Drawable drawable = this.getResources().getDrawable(R.drawable.ic_androidmarker);

		Log.d("com.ixmetia.droid.StoreLocator", "Initialising overlays...");
		// The drawable is the default marker for every item in this overlay.
		itemizedoverlay = new FPItemizedOverlay(drawable, this);
		mapOverlays = mapView.getOverlays();

		// Hand the files directory to the locations API, which caches its json data there.
		new Location(getFilesDir().toString());

		Log.d("com.ixmetia.droid.StoreLocator", "Loading locations in background...");
		LoadLocationsTask locTask = new LoadLocationsTask();
		// The activity is passed as the Context. onPreExecute runs right away on the UI thread, so
		// the dialog appears before onCreate returns.
		locTask.execute(this);

		// Any failure to create the my-location overlay is only logged; the map and the store
		// markers still load.
		try {
			Log.d("com.ixmetia.droid.StoreLocator", "Adding my location overlay...");
			currentPosition = new MyLocationOverlay(this, mapView);
			currentPosition.enableMyLocation();
			mapOverlays.add(currentPosition);
		} catch (Throwable e) {
			Log.e("com.ixmetia.droid.StoreLocator", e.toString());
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return true;
	}


	@Override
	public void onBackPressed() { 
		Intent fpIntent = new Intent(this, IxmeTia.class);
		fpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(fpIntent);
	}

	public void onPause() {
		// Location updates stop while the map is hidden. onResume also runs right after onCreate,
		// so enableMyLocation is called twice at start.
		currentPosition.disableMyLocation();
		super.onPause();
	}

	public void onResume() {
		currentPosition.enableMyLocation();
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();
		// The dialog goes with this activity, and a load that completes later does not touch it.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.store_locator_menu, menu);
		return true;
	}

	// Enable only the view mode (map or aerial) that isn't currently shown.
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mapView.isSatellite()) {
			menu.findItem(R.id.m_aerial_view).setEnabled(false);
			menu.findItem(R.id.m_map_view).setEnabled(true);
		} else {
			menu.findItem(R.id.m_aerial_view).setEnabled(true);
			menu.findItem(R.id.m_map_view).setEnabled(false);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The view items switch satellite mode and invalidate the map so it redraws; the other
		// items follow the same CLEAR_TOP navigation as the store screen.
		switch (item.getItemId()) {
		case R.id.m_main_menu:
			Intent fpIntent = new Intent(this, IxmeTia.class);
			fpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(fpIntent);
			break;
		case R.id.m_store:
			Intent storeIntent = new Intent(this, Store.class);
			storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(storeIntent);
			break;
		case R.id.m_freebies:
			Intent fbIntent = new Intent(this, Freebies.class);
			fbIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(fbIntent);
			break;
		case R.id.m_bar_code_scanner:
			Intent scannerIntent = new Intent(this, BarCodeScanner.class);
			scannerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(scannerIntent);
			break;
		case R.id.m_aerial_view:
			mapView.setSatellite(true);
			mapView.invalidate();
			break;
		case R.id.m_map_view:
			mapView.setSatellite(false);
			mapView.invalidate();
			break;
		default:
			Intent defaultIntent = new Intent(this, IxmeTia.class);
			defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(defaultIntent);
			break;
		}
		return true;
	}

	/**
	 * Takes a Context, reports no progress, and returns the marker items built from the location
	 * data.
	 */
	private class LoadLocationsTask extends AsyncTask<Context, Void, ArrayList<OverlayItem>> {

		@Override
		protected ArrayList<OverlayItem> doInBackground(Context... contexts) {
			Context context = contexts[0];
			OverlayItem overlay;
			ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

			// A null result from getLocations yields an empty list, so no markers are added but
			// the overlay is still attached. A location that fails to convert is logged and
			// skipped, and the rest still load.
			if (Location.getLocations(context) != null) {
				for (Location location : Location.getLocations(context)) {
					try {
						Log.d("com.ixmetia.droid.StoreLocator", "Creating overlay...");
						GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
						overlay = new OverlayItem(point, location.getName(), location.getAddress());
						overlays.add(overlay);
					} catch(Throwable e) {
						Log.e("com.ixmetia.droid.StoreLocator", e.toString());
					}
				}
				Log.d("com.ixmetia.droid.StoreLocator", "Locations loaded...");
				return overlays;		
			} else {
				return overlays;
			}
		}

		@Override
		protected void onPreExecute() {
			Log.d("com.ixmetia.droid.StoreLocator", "Initialising waiting dialog...");
			// Cancelling finishes the activity; the background work is not cancelled and still
			// reaches onPostExecute.
			dialog = ProgressDialog.show(StoreLocator.this, "Loading...", "Please wait. Loading stores...", true, true, 
					new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					StoreLocator.this.finish();
				}
			});
			Log.d("com.ixmetia.droid.StoreLocator", "Dialog initialised...");
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(ArrayList<OverlayItem> overlays) {
			Log.d("com.ixmetia.droid.StoreLocator", "Running post execution method...");

			// Runs on the UI thread, so touching the overlay here is allowed.
			for (OverlayItem overlay : overlays) {
				Log.d("com.ixmetia.droid.StoreLocator", "Adding overlay...");
				itemizedoverlay.addOverlay(overlay);
			}

			if ((dialog != null)) {
				dialog.dismiss();
			}

			// Added after the loop so the overlay already holds all markers when the map first
			// draws it, even when the list is empty.
			mapOverlays.add(itemizedoverlay);		
		}
	}
}
