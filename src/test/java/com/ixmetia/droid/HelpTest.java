/*
 * Starts the help screen under Robolectric and checks, through Screens.assertMenuOpens, that each
 * of its menu items opens the matching screen with CLEAR_TOP.
 */
package com.ixmetia.droid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@Test
	public void showsItsPageAndTheMenuOpensTheScreens() {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		Screens.assertMenuOpens(help, R.id.m_main_menu, IxmeTia.class, R.id.m_store, Store.class,
				R.id.m_store_locator, StoreLocator.class, R.id.m_freebies, Freebies.class,
				R.id.m_bar_code_scanner, BarCodeScanner.class);
	}
}
