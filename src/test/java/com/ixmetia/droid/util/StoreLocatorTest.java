/*
 * Drives the StoreLocator activity through Robolectric. Once loading ends, the map must hold a
 * my-location overlay followed by an FPItemizedOverlay of the stores, and tapping a store shows
 * its name and address. A loading dialog must close if the activity is destroyed mid-load. The
 * options menu switches between map and satellite views, and Back opens IxmeTia.
 */
package com.ixmetia.droid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.ixmetia.droid.BarCodeScanner;
import com.ixmetia.droid.Freebies;
import com.ixmetia.droid.IxmeTia;
import com.ixmetia.droid.R;
import com.ixmetia.droid.Screens;
import com.ixmetia.droid.Store;
import com.ixmetia.droid.StoreLocator;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The store locator's job: its map, and the FPItemizedOverlay markers it builds. */
@RunWith(RobolectricTestRunner.class)
public class StoreLocatorTest {
	@Test
	public void theServersStoresBecomeMarkersShowingNameAndAddress() {
		StoreLocator locator = Robolectric.buildActivity(StoreLocator.class).setup().get();
		MapView map = locator.findViewById(R.id.mapview);
		// The store overlay may be added after setup() returns, so the test waits until both
		// overlays exist instead of checking at once.
		Screens.waitFor(() -> map.getOverlays().size() == 2);

		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
		FPItemizedOverlay stores = (FPItemizedOverlay) map.getOverlays().get(1);
		assertEquals(2, stores.size());
		OverlayItem north = stores.createItem(0);
		assertEquals("North Store", north.getTitle());
		assertEquals("12 Example Street, Leeds, LS1 1AA", north.getSnippet());
		// The fetched list is also saved as locations.json in the files directory, and this checks
		// that the file exists.
		assertTrue(new File(locator.getFilesDir(), "locations.json").exists());

		// Index 1 is the second store. Tapping it must open an alert whose title is the name and
		// whose message is the address.
		stores.onTap(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("South Store", shadowOf(dialog).getTitle().toString());
		// Address parts are joined with ", " in the order street, second line, city, county,
		// postcode. The north store's three-part snippet shows that empty parts are left out
		// rather than leaving doubled commas.
		assertEquals("3 Sample Road, Unit 4, Bristol, Avon, BS1 1AA", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void leavingForGoodWhileStoresLoadClosesTheDialog() {
		ActivityController<StoreLocator> controller = Robolectric.buildActivity(StoreLocator.class).create().start().resume();
		// Taken right after resume, while stores are still loading, so this is the loading dialog.
		// A dialog still showing when its activity is destroyed leaks its window.
		Dialog loading = ShadowDialog.getLatestDialog();
		controller.pause().stop().destroy();
		assertFalse(loading.isShowing());
	}

	@Test
	public void menuSwitchesTheViewEnablingOnlyTheOtherAndBackOpensTheLauncher() {
		StoreLocator locator = Robolectric.buildActivity(StoreLocator.class).setup().get();
		MapView map = locator.findViewById(R.id.mapview);
		Menu menu = new RoboMenu(locator);
		locator.onCreateOptionsMenu(menu);
		// Enabled states are set in onPrepareOptionsMenu, so it is called again after each switch.
		// The view starts as a plain map, so only the aerial item is enabled.
		locator.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.m_aerial_view).isEnabled());
		assertFalse(menu.findItem(R.id.m_map_view).isEnabled());

		shadowOf(locator).clickMenuItem(R.id.m_aerial_view);
		assertTrue(map.isSatellite());
		locator.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.m_aerial_view).isEnabled());
		assertTrue(menu.findItem(R.id.m_map_view).isEnabled());
		shadowOf(locator).clickMenuItem(R.id.m_map_view);
		assertFalse(map.isSatellite());

		// Back must start IxmeTia. assertMenuOpens then pairs each menu id with the activity it
		// should open.
		locator.onBackPressed();
		Screens.assertOpened(locator, IxmeTia.class);
		Screens.assertMenuOpens(locator, R.id.m_main_menu, IxmeTia.class, R.id.m_store, Store.class,
				R.id.m_freebies, Freebies.class, R.id.m_bar_code_scanner, BarCodeScanner.class);
	}
}
