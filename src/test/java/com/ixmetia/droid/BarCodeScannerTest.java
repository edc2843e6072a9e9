/*
 * Robolectric tests for the bar code screen. Each test starts the activity, presses scan, and
 * checks the request sent to the scanner app. It then feeds back a scan result the way that app
 * would and watches what the screen does. The product search runs in the background, so outcomes
 * are awaited with Screens.waitFor, which pumps the main looper. Each test GTIN stands for one
 * outcome: a single product found, several found, or none.
 */
package com.ixmetia.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BarCodeScannerTest {
	/** Presses scan and checks the scanner app is asked for a product bar code. */
	private static Intent scan(BarCodeScanner scanner) {
		scanner.findViewById(R.id.scan).performClick();
		IntentForResult request = shadowOf(scanner).getNextStartedActivityForResult();
		assertEquals("com.ixmetia.zxing.client.android.SCAN", request.intent.getAction());
		assertEquals("PRODUCT_MODE", request.intent.getStringExtra("SCAN_MODE"));
		assertEquals(0, request.requestCode);
		// The for-result queue and the started-activity queue are separate, so the same request is
		// also taken off the second one; otherwise a later getNextStartedActivity would return the
		// scan request instead of the screen opened after it.
		assertEquals(request.intent, shadowOf(scanner).getNextStartedActivity());
		return request.intent;
	}

	/** Plays the scanner app returning the GTIN, and waits for the search to open the store. */
	private static Intent storeOpenedFor(String gtin) {
		BarCodeScanner scanner = Robolectric.buildActivity(BarCodeScanner.class).setup().get();
		shadowOf(scanner).receiveResult(scan(scanner), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", gtin));
		// peek leaves the intent queued for the next line; the wait ends as soon as the search has
		// started some activity.
		Screens.waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		Intent store = shadowOf(scanner).getNextStartedActivity();
		assertEquals(Store.class.getName(), store.getComponent().getClassName());
		return store;
	}

	/**
	 * Returns the screen after a scan result arrives, without waiting on any background work.
	 */
	private static BarCodeScanner resultOf(int resultCode, Intent data) {
		BarCodeScanner scanner = Robolectric.buildActivity(BarCodeScanner.class).setup().get();
		shadowOf(scanner).receiveResult(scan(scanner), resultCode, data);
		return scanner;
	}

	@Test
	public void aProductFoundOnceOpensItsStorePage() {
		assertEquals("http://store.example/catalog/rocket-model-kit/", storeOpenedFor("5012345678900").getStringExtra("url"));
	}

	@Test
	public void aProductFoundTwiceOpensTheStoresSearch() {
		assertEquals("http://store.example/?gtin=5012345678917", storeOpenedFor("5012345678917").getStringExtra("url"));
	}

	@Test
	public void noProductShowsTheRescanScreenWhoseButtonsWork() {
		BarCodeScanner scanner = resultOf(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1234567890128"));
		Screens.waitFor(() -> "No products found...".equals(ShadowToast.getTextOfLatestToast()));
		// The rescan screen's find-in-store button opens the store with no url extra, and the
		// scan(scanner) call below shows that its scan button still sends a request.
		scanner.findViewById(R.id.find_in_store).performClick();
		Intent store = shadowOf(scanner).getNextStartedActivity();
		assertEquals(Store.class.getName(), store.getComponent().getClassName());
		assertNull(store.getStringExtra("url"));
		scan(scanner);

		// A fresh screen with the same miss is scanned twice, which checks that the scan button
		// keeps working after it has been used.
		scanner = resultOf(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1234567890128"));
		Screens.waitFor(() -> "No products found...".equals(ShadowToast.getTextOfLatestToast()));
		scan(scanner);
		scan(scanner);
	}

	@Test
	public void leavingDuringTheSearchAndComingBackAfterItClosesItsDialog() {
		ActivityController<BarCodeScanner> controller = Robolectric.buildActivity(BarCodeScanner.class).setup();
		BarCodeScanner scanner = controller.get();
		shadowOf(scanner).receiveResult(scan(scanner), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5012345678900"));
		Dialog searching = ShadowDialog.getLatestDialog();
		// The full pause, stop, restart and resume cycle runs while the search is still out; the
		// dialog captured before it must be gone once the result arrives after the resume.
		controller.pause().stop().restart().resume();
		Screens.waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		assertFalse(searching.isShowing());
	}

	@Test
	public void cancelStaysWhileAMissingBarcodeOrAnotherResultShowsTheRescanScreen() {
		// A cancel only shows a toast; find_in_store is absent, so the rescan layout was not put
		// up.
		BarCodeScanner cancelled = resultOf(Activity.RESULT_CANCELED, null);
		assertEquals("Scan cancelled...", ShadowToast.getTextOfLatestToast());
		assertNull(cancelled.findViewById(R.id.find_in_store));

		// RESULT_OK without a SCAN_RESULT extra, and a user-defined result code, are both treated
		// as failed scans and show the rescan layout.
		assertNotNull(resultOf(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT_FORMAT", "EAN_13")).findViewById(R.id.find_in_store));
		assertNotNull(resultOf(Activity.RESULT_FIRST_USER, null).findViewById(R.id.find_in_store));
	}

	@Test
	public void menuScansAndOpensTheScreens() {
		BarCodeScanner scanner = Robolectric.buildActivity(BarCodeScanner.class).setup().get();
		// The scan menu item starts the same scanner action as the button.
		shadowOf(scanner).clickMenuItem(R.id.m_scan);
		assertEquals("com.ixmetia.zxing.client.android.SCAN", shadowOf(scanner).getNextStartedActivityForResult().intent.getAction());
		Screens.assertMenuOpens(scanner, R.id.m_main_menu, IxmeTia.class, R.id.m_store, Store.class,
				R.id.m_store_locator, StoreLocator.class, R.id.m_freebies, Freebies.class, R.id.m_help, Help.class);
	}
}
