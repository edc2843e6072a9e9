/*
 * Drives the launcher screen: each main button, then each menu item, must start its screen with
 * CLEAR_TOP, and the exit item must finish the activity.
 */
package com.ixmetia.droid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IxmeTiaTest {
	@Test
	public void buttonsAndMenuOpenTheScreensAndExitFinishes() {
		IxmeTia launcher = Robolectric.buildActivity(IxmeTia.class).setup().get();
		// buttons and screens are parallel arrays, with index i of one paired to index i of the
		// other, so both must keep the same order and length.
		int[] buttons = {R.id.help, R.id.store, R.id.store_locator, R.id.bar_code_scanner, R.id.freebies};
		Class<?>[] screens = {Help.class, Store.class, StoreLocator.class, BarCodeScanner.class, Freebies.class};
		for (int i = 0; i < buttons.length; i++) {
			launcher.findViewById(buttons[i]).performClick();
			Screens.assertOpened(launcher, screens[i]);
		}
		Screens.assertMenuOpens(launcher, R.id.m_store, Store.class, R.id.m_store_locator, StoreLocator.class,
				R.id.m_freebies, Freebies.class, R.id.m_help, Help.class, R.id.m_bar_code_scanner, BarCodeScanner.class);
		shadowOf(launcher).clickMenuItem(R.id.m_exit);
		assertTrue(launcher.isFinishing());
	}
}
