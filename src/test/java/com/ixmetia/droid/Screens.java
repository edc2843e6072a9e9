/*
 * Assertion and wait helpers for the screen tests. assertOpened takes the next started activity
 * off the shadow's queue, so each call uses up one launch and calls must follow the order in which
 * screens were opened; assertMenuOpens relies on this for every menu item.
 */
package com.ixmetia.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test helpers shared by the screens' tests. */
public class Screens {
	/** Asserts that the activity's last started activity is the given screen, opened with CLEAR_TOP. */
	public static Intent assertOpened(Activity activity, Class<?> screen) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		return next;
	}

	/** Asserts that each menu item opens the screen beside it: ids and classes in pairs. */
	public static void assertMenuOpens(Activity activity, Object... itemsAndScreens) {
		for (int i = 0; i < itemsAndScreens.length; i += 2) {
			// An odd-length list throws ArrayIndexOutOfBoundsException at its last id, and an
			// entry of the wrong type throws ClassCastException.
			shadowOf(activity).clickMenuItem((Integer) itemsAndScreens[i]);
			assertOpened(activity, (Class<?>) itemsAndScreens[i + 1]);
		}
	}

	/** Runs the main looper until the background work's result is in, or fails after 20 s. */
	public static void waitFor(BooleanSupplier done) {
		// The deadline is measured by wall clock and checked before each pump, so a condition that
		// is already true returns at once.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Idling runs the main-thread callbacks already posted, such as a background task's
			// completion, and the short sleep gives worker threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
