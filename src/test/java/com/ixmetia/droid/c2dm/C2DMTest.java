/*
 * Plays the device's push service against the app. It checks the launcher's REGISTER request,
 * delivers REGISTRATION and RECEIVE broadcasts to the receiver the manifest declares, and inspects
 * what follows. A registration id is kept in the registration_id file, read back with readUTF, and
 * deleted on unregistration, and posting it to the server must happen off the main thread. A
 * received message becomes a notification whose content intent opens the named screen or the
 * launcher.
 */
package com.ixmetia.droid.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixmetia.droid.Freebies;
import com.ixmetia.droid.IxmeTia;
import com.ixmetia.droid.Screens;

import java.io.DataInputStream;
import java.io.File;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages; the tests play the push service, which is part of the device. */
@RunWith(RobolectricTestRunner.class)
public class C2DMTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File saved = new File(app.getFilesDir(), "registration_id");

	/** Sends the push service's broadcast to whichever receiver the manifest registers for it. */
	private void broadcast(String action, String... extras) {
		// The app's package is added as the category; the query below fails the test unless the
		// first matching receiver is C2DMReceiver. Extras come as key, value pairs.
		Intent intent = new Intent(action).addCategory("com.ixmetia.droid");
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		assertEquals(C2DMReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery, and idling the main looper runs onReceive before
		// this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theLauncherAsksThePushServiceToRegister() {
		Robolectric.buildActivity(IxmeTia.class).setup();
		Screens.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);
		assertNotNull(register.getStringExtra("sender"));
	}

	@Test
	public void registrationIsPostedOffTheMainThreadAndKeptThenUnregistrationDeletesIt() throws Exception {
		// A CopyOnWriteArrayList, because the cookie handler is called on whichever thread makes
		// the request.
		List<Boolean> postedOnMain = new CopyOnWriteArrayList<>();
		// Every request asks the cookie handler, on the thread that makes it.
		CookieHandler.setDefault(new CookieHandler() {
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
				postedOnMain.add(Looper.getMainLooper().isCurrentThread());
				return Collections.emptyMap();
			}

			public void put(URI uri, Map<String, List<String>> headers) {
			}
		});
		try {
			broadcast("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "device-1");
			// The wait ends once the id file has content.
			Screens.waitFor(() -> saved.length() > 0);
		} finally {
			// Cleared in finally so that the recording handler cannot leak into other tests.
			CookieHandler.setDefault(null);
		}
		// Exactly one request was made, and it was not on the main thread.
		assertEquals(Arrays.asList(false), postedOnMain);
		try (DataInputStream in = new DataInputStream(app.openFileInput("registration_id"))) {
			assertEquals("device-1", in.readUTF());
		}
		// The unregistered extra makes the receiver delete the saved file.
		broadcast("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "device-1", "unregistered", "com.ixmetia.droid");
		Screens.waitFor(() -> !saved.exists());
	}

	@Test
	public void anUnknownIdIsStillUnregisteredAndAnErrorDoesNothing() throws Exception {
		// An empty file stands for a saved registration; it is removed even though its id was
		// never registered.
		assertTrue(saved.createNewFile());
		broadcast("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "never-registered", "unregistered", "com.ixmetia.droid");
		Screens.waitFor(() -> !saved.exists());

		// An error extra must not save the id, so the file stays absent.
		broadcast("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "device-2", "error", "SERVICE_NOT_AVAILABLE");
		assertFalse(saved.exists());
	}

	/**
	 * Delivers a RECEIVE broadcast and returns the intent saved in the first notification's
	 * PendingIntent, which is what tapping the notification would start.
	 */
	private Intent notified(String... extras) {
		broadcast("com.google.android.c2dm.intent.RECEIVE", extras);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
	}

	@Test
	public void aMessageNotifiesAndOpensItsScreen() {
		Intent open = notified("message", "New wallpapers", "activity", "Freebies");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("New wallpapers", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
		assertEquals(Freebies.class.getName(), open.getComponent().getClassName());
		// The opened screen gets a refresh flag, the message text and a positive timestamp.
		assertEquals("refresh", open.getStringExtra("refresh"));
		assertEquals("New wallpapers", open.getStringExtra("c2dm_message"));
		assertTrue(open.getLongExtra("c2dm_time", 0) > 0);
	}

	@Test
	public void aMessageForNoScreenOrAnUnknownOneOpensTheLauncher() {
		// No activity extra, or one that names no screen, falls back to the launcher.
		assertEquals(IxmeTia.class.getName(), notified().getComponent().getClassName());
		assertEquals(IxmeTia.class.getName(), notified("message", "Sale", "activity", "NoSuchScreen").getComponent().getClassName());
	}
}
