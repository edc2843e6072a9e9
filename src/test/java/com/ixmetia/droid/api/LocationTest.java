/*
 * Tests the store list parser and its file cache. Location's constructor is given the files
 * directory, and getLocations and getJsonData then read and write locations.json there. The tests
 * write that file themselves to control what is read.
 */
package com.ixmetia.droid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	@Test
	public void aStoreWithoutLatitudeIsKeptWithoutItAndMissingAddressPartsLeftOut() {
		ArrayList<Location> locations = Location.getLocations("{\"objects\":["
				+ "{\"name\":\"No Place\",\"line1\":\"1 Road\",\"longitude\":-1.5},"
				+ "{\"name\":\"Shop\",\"line1\":\"2 Street\",\"line2\":\"\",\"postcode\":\"AB1 2CD\",\"latitude\":52.5,\"longitude\":-1.25}]}");
		assertEquals(2, locations.size());
		assertEquals("No Place", locations.get(0).getName());
		// The store without a latitude is still kept, with a null latitude.
		assertNull(locations.get(0).getLatitude());
		Location shop = locations.get(1);
		assertEquals("Shop", shop.getName());
		// The empty line2 is left out of the joined address along with the absent parts, so only
		// the present parts remain, separated by commas.
		assertEquals("2 Street, AB1 2CD", shop.getAddress());
		// Coordinates become integer millionths of a degree: 52.5 × 1,000,000 = 52500000, and
		// -1.25 gives -1250000.
		assertEquals(Integer.valueOf(52500000), shop.getLatitude());
		assertEquals(Integer.valueOf(-1250000), shop.getLongitude());
	}

	@Test
	public void theCacheIsReadAsUtf8() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		new Location(dir.toString());
		// The accented name comes back intact only if the file is decoded as UTF-8 rather than in
		// the platform's default charset.
		Files.write(new File(dir, "locations.json").toPath(), "{\"objects\":[{\"name\":\"Café Zürich\"}]}".getBytes(StandardCharsets.UTF_8));
		assertEquals("Café Zürich", Location.getLocations().get(0).getName());
	}

	@Test
	public void aCacheOlderThanADayIsDroppedOnlyWhenTheNetworkIsUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new Location(context.getFilesDir().toString());
		File cache = new File(context.getFilesDir(), "locations.json");
		try (FileWriter out = new FileWriter(cache)) {
			out.write("{\"objects\":[]}");
		}
		// A fresh cache is returned as it stands.
		assertEquals("{\"objects\":[]}", Location.getJsonData(context));

		// Setting the time back two days puts the file past a day old; with no active network the
		// stale cache is still returned.
		cache.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("{\"objects\":[]}", Location.getJsonData(context));

		shadowOf(cm).setActiveNetworkInfo(connected);
		// Once the network is back, the stale file is replaced by a fetch whose answer names North
		// Store.
		assertTrue(Location.getJsonData(context).contains("North Store"));
	}
}
