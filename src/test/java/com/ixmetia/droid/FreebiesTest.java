/*
 * Robolectric tests for the wallpaper list screen and for the selector that shows one wallpaper.
 * The list is fetched in the background and cached as wallpapers.json in the app's files
 * directory, with each thumbnail saved beside it. Tests wait for the toast the screen shows when
 * loading ends. Intents into WallpaperSelector carry either cache_image and image_url, as the list
 * sends them, or a single fname extra.
 */
package com.ixmetia.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FreebiesTest {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheServersWallpapersWithCroppedThumbnailsAndOpensOne() {
		Freebies freebies = Robolectric.buildActivity(Freebies.class).setup().get();
		TableLayout table = freebies.findViewById(R.id.wallpapers);
		Screens.waitFor(() -> "Freebies loaded...".equals(ShadowToast.getTextOfLatestToast()));

		// The server's list has three wallpapers, one table row each.
		assertEquals(3, table.getChildCount());
		View row = table.getChildAt(0);
		assertEquals("Nebula", text(row, R.id.meta_title));
		assertEquals("Author: A. Painter", text(row, R.id.meta_author));
		assertEquals("Date Added: 5 Mar 2011", text(row, R.id.meta_date));
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.wallpaper_img)).getDrawable()).getBitmap();
		DisplayMetrics display = freebies.getResources().getDisplayMetrics();
		// Thumbnails are cropped to 30% of the display width and 150 pixels in height; on a
		// 480-pixel-wide display that gives round(144.0)=144 by 150.
		assertEquals(Math.round(display.widthPixels * .30), thumbnail.getWidth());
		assertEquals(150, thumbnail.getHeight());
		// Both the list and the thumbnail are written to the files directory, so that a later
		// start can read them back.
		assertTrue(new File(freebies.getFilesDir(), "wallpapers.json").exists());
		assertTrue(new File(freebies.getFilesDir(), "freebies_wallpapers_nebula_thumb200.png").exists());

		row.performClick();
		Intent selector = shadowOf(freebies).getNextStartedActivity();
		assertEquals(WallpaperSelector.class.getName(), selector.getComponent().getClassName());
		// The row passes on the full image's cache file name and its URL; the thumbnail's file
		// name differs only by the _thumb200 suffix.
		assertEquals("freebies_wallpapers_nebula.png", selector.getStringExtra("cache_image"));
		assertEquals("https://dyn0.media.shop.example/freebies/wallpapers/nebula.png", selector.getStringExtra("image_url"));

		Screens.assertMenuOpens(freebies, R.id.m_main_menu, IxmeTia.class, R.id.m_store, Store.class,
				R.id.m_store_locator, StoreLocator.class, R.id.m_bar_code_scanner, BarCodeScanner.class);
	}

	@Test
	public void leavingWhileTheListLoadsAndComingBackAfterItClosesTheDialog() {
		// The loading dialog is captured straight after resume, before the main looper has been
		// pumped for the result, so the lifecycle cycle that follows runs while the load is still
		// out.
		ActivityController<Freebies> controller = Robolectric.buildActivity(Freebies.class).create().start().resume();
		Dialog loading = ShadowDialog.getLatestDialog();
		controller.pause().stop().restart().resume();
		Screens.waitFor(() -> "Freebies loaded...".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(loading.isShowing());
	}

	@Test
	public void aBadCachedListIsReadBeforeTheNetworkUntilRefreshReplacesIt() throws Exception {
		ActivityController<Freebies> controller = Robolectric.buildActivity(Freebies.class);
		// The activity object exists before onCreate runs, so a corrupt cache file can be planted
		// first; setup then reads it before going to the network.
		Freebies freebies = controller.get();
		try (FileWriter cache = new FileWriter(new File(freebies.getFilesDir(), "wallpapers.json"))) {
			cache.write("not json");
		}
		controller.setup();
		// Any toast ends the wait, and the exact error text is checked afterwards.
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Error loading freebies...\nTry refreshing again from the menu.", ShadowToast.getTextOfLatestToast());
		TableLayout table = freebies.findViewById(R.id.wallpapers);
		// A cache that fails to parse leaves the table empty rather than half filled.
		assertEquals(0, table.getChildCount());

		// The reset stops the wait below from matching a toast left over from the first load.
		ShadowToast.reset();
		shadowOf(freebies).clickMenuItem(R.id.m_refresh);
		Screens.waitFor(() -> "Freebies loaded...".equals(ShadowToast.getTextOfLatestToast()));
		// After refresh the three server rows appear, so refresh went past the bad cache.
		assertEquals(3, table.getChildCount());
	}

	@Test
	public void selectorShowsTheImageAndSetsItAsTheWallpaper() {
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("cache_image", "freebies_wallpapers_ringworld.png")
				.putExtra("image_url", "https://dyn0.media.shop.example/freebies/wallpapers/ringworld.png");
		// The selector is targeted by class name because the intent is built without a Context.
		intent.setClassName("com.ixmetia.droid", WallpaperSelector.class.getName());
		WallpaperSelector selector = Robolectric.buildActivity(WallpaperSelector.class, intent).setup().get();
		Screens.waitFor(() -> "Image loaded...".equals(ShadowToast.getTextOfLatestToast()));
		Bitmap shown = ((BitmapDrawable) ((ImageView) selector.findViewById(R.id.image_id)).getDrawable()).getBitmap();
		// The bitmap on screen keeps the downloaded image's width of 480 pixels.
		assertEquals(480, shown.getWidth());

		selector.findViewById(R.id.set_as_wallpaper).performClick();
		assertEquals("Wallpaper changed", ShadowToast.getTextOfLatestToast());
		WallpaperManager manager = WallpaperManager.getInstance(selector);
		Bitmap wallpaper = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);
		DisplayMetrics display = selector.getResources().getDisplayMetrics();
		// The wallpaper should match the manager's desired minimum size when it reports one above
		// zero, and the display size otherwise; this mirrors that choice for each dimension.
		int width = manager.getDesiredMinimumWidth() > 0 ? manager.getDesiredMinimumWidth() : display.widthPixels;
		int height = manager.getDesiredMinimumHeight() > 0 ? manager.getDesiredMinimumHeight() : display.heightPixels;
		assertEquals(width, wallpaper.getWidth());
		assertEquals(height, wallpaper.getHeight());

		// The reset means the wait below can only end on the reload that the refresh menu item
		// starts.
		ShadowToast.reset();
		shadowOf(selector).clickMenuItem(R.id.m_refresh);
		Screens.waitFor(() -> "Image loaded...".equals(ShadowToast.getTextOfLatestToast()));
		Screens.assertMenuOpens(selector, R.id.m_freebies, Freebies.class, R.id.m_main_menu, IxmeTia.class,
				R.id.m_store, Store.class, R.id.m_store_locator, StoreLocator.class, R.id.m_bar_code_scanner, BarCodeScanner.class);
	}

	@Test
	public void selectorClosesItsDialogWhenLeftForGoodAndReportsAnFnameItCannotFind() {
		Intent intent = new Intent().putExtra("fname", "no-such-wallpaper.png");
		intent.setClassName("com.ixmetia.droid", WallpaperSelector.class.getName());
		// Only create runs before destroy, so the loading dialog is up and the load is still
		// pending when the activity is torn down; destroy must dismiss the dialog.
		ActivityController<WallpaperSelector> controller = Robolectric.buildActivity(WallpaperSelector.class, intent).create();
		Dialog loading = ShadowDialog.getLatestDialog();
		controller.destroy();
		assertFalse(loading.isShowing());
		// The load still finishes after destroy and reports that it could not find the file named
		// by fname.
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Couldn't load image...\nTry refreshing again from the menu.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectorLoadsTheFnameExtraFromItsUrl() {
		// An fname that holds a full URL is downloaded from that URL; this image is 400 pixels
		// wide.
		Intent intent = new Intent().putExtra("fname", "https://dyn0.media.shop.example/freebies/wallpapers/starfield.png");
		intent.setClassName("com.ixmetia.droid", WallpaperSelector.class.getName());
		WallpaperSelector selector = Robolectric.buildActivity(WallpaperSelector.class, intent).setup().get();
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Image loaded...", ShadowToast.getTextOfLatestToast());
		assertEquals(400, ((BitmapDrawable) ((ImageView) selector.findViewById(R.id.image_id)).getDrawable()).getBitmap().getWidth());
	}
}
