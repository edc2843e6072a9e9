/*
 * Robolectric tests for the in-app store web screen. Each test opens Store, with or without a url
 * extra. The shadow WebView loads nothing itself, so the tests play the web engine's part by
 * calling the WebChromeClient and WebViewClient that the screen installed. They cover the wait
 * dialog and progress bar, links that leave the store site, the error page and its dialog, and the
 * history menu and back key.
 */
package com.ixmetia.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private static Store open(String url) {
		Intent intent = new Intent().putExtra("url", url);
		// The class is set by name because the intent is built without a Context; a null url is
		// stored as a null extra, which the screen treats as no url.
		intent.setClassName("com.ixmetia.droid", Store.class.getName());
		return Robolectric.buildActivity(Store.class, intent).setup().get();
	}

	@Test
	public void loadsTheUrlExtraAndClosesTheWaitPast80() {
		Store store = open("http://ixmetia.com/catalog/rocket-model-kit/");
		WebView web = store.findViewById(R.id.webview);
		assertEquals("http://ixmetia.com/catalog/rocket-model-kit/", shadowOf(web).getLastLoadedUrl());
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());

		// At 50 the wait dialog and the progress bar both stay; at 90 both go.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
		assertTrue(wait.isShowing());
		assertEquals(View.VISIBLE, store.findViewById(R.id.progress_bar).getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 90);
		assertFalse(wait.isShowing());
		assertEquals(View.GONE, store.findViewById(R.id.progress_bar).getVisibility());

		Screens.assertMenuOpens(store, R.id.m_main_menu, IxmeTia.class, R.id.m_store_locator, StoreLocator.class,
				R.id.m_freebies, Freebies.class, R.id.m_bar_code_scanner, BarCodeScanner.class);
	}

	@Test
	public void leavingBefore80AndComingBackStillClosesTheWait() {
		// With no url extra the screen falls back to its home page.
		Intent intent = new Intent().setClassName("com.ixmetia.droid", Store.class.getName());
		ActivityController<Store> controller = Robolectric.buildActivity(Store.class, intent).setup();
		WebView web = controller.get().findViewById(R.id.webview);
		Dialog wait = ShadowDialog.getLatestDialog();
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
		// Progress below the threshold, then a full leave and return: the 90 that comes after
		// resume must still dismiss the dialog captured before.
		controller.pause().stop().restart().resume();
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 90);
		assertFalse(wait.isShowing());
	}

	@Test
	public void linksOffTheStoreSiteOpenTheBrowser() {
		Store store = open(null);
		WebView web = store.findViewById(R.id.webview);
		assertEquals("http://ixmetia.com/", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// false lets the WebView load a store-site link itself; true means the screen took the
		// link and handed it on as an ACTION_VIEW intent.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://ixmetia.com/freebies/"));
		assertNull(shadowOf(store).getNextStartedActivity());

		assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/page"));
		Intent browser = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://elsewhere.example/page", browser.getDataString());
	}

	@Test
	public void aLoadErrorShowsTheErrorPageOnceThenRetryOrCancel() {
		Store store = open(null);
		WebView web = store.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Simulates a failed host lookup: the screen loads its bundled error page and shows the
		// error dialog.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://ixmetia.com/");
		assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Error Loading IxmeTia.com", shadowOf(first).getTitle().toString());

		int loads = web.copyBackForwardList().getSize();
		// A second error must not load the error page again, so the size of the back-forward list
		// stays the same.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://ixmetia.com/");
		assertEquals(loads, web.copyBackForwardList().getSize());

		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click handling that the dialog posts to the main looper; the positive
		// button reloads the URL that failed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://ixmetia.com/", shadowOf(web).getLastLoadedUrl());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the dialog instead goes back to the launcher screen.
		assertEquals(IxmeTia.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void historyMenuAndBackWalkTheWebHistory() {
		Store store = open("http://ixmetia.com/a/");
		WebView web = store.findViewById(R.id.webview);
		// A RoboMenu is filled by hand so that the enabled state of each item can be read after
		// onPrepareOptionsMenu.
		Menu menu = new RoboMenu(store);
		store.onCreateOptionsMenu(menu);
		store.onPrepareOptionsMenu(menu);
		// A freshly opened page has no history, so back, forward and home are all disabled.
		assertFalse(menu.findItem(R.id.m_back).isEnabled());
		assertFalse(menu.findItem(R.id.m_forward).isEnabled());
		assertFalse(menu.findItem(R.id.m_home).isEnabled());

		// The web engine's part: the page loaded, then two visited by following links.
		shadowOf(web).pushEntryToHistory("http://ixmetia.com/a/");
		shadowOf(web).pushEntryToHistory("http://ixmetia.com/b/");
		shadowOf(web).pushEntryToHistory("http://ixmetia.com/c/");
		// With three entries and the current one last, back and home become enabled.
		store.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.m_back).isEnabled());
		assertTrue(menu.findItem(R.id.m_home).isEnabled());
		shadowOf(store).clickMenuItem(R.id.m_back);
		assertEquals("http://ixmetia.com/b/", web.getUrl());
		// The back key steps back one entry like the menu item, and onKeyDown returns true because
		// there was history to go back through.
		assertTrue(store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("http://ixmetia.com/a/", web.getUrl());
		// Home loads the site root rather than walking back through the history.
		shadowOf(store).clickMenuItem(R.id.m_home);
		assertEquals("http://ixmetia.com/", shadowOf(web).getLastLoadedUrl());
	}
}
