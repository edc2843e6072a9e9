package com.ixmetia.droid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	@Test
	public void aStoreWithoutLatitudeIsSkippedAndMissingAddressPartsLeftOut() {
		ArrayList<Location> locations = Location.getLocations("{\"objects\":["
				+ "{\"name\":\"No Place\",\"line1\":\"1 Road\",\"longitude\":-1.5},"
				+ "{\"name\":\"Shop\",\"line1\":\"2 Street\",\"line2\":\"\",\"postcode\":\"AB1 2CD\",\"latitude\":52.5,\"longitude\":-1.25}]}");
		assertEquals(1, locations.size());
		Location shop = locations.get(0);
		assertEquals("Shop", shop.getName());
		assertEquals("2 Street, AB1 2CD", shop.getAddress());
		assertEquals(52500000, shop.getLatitude());
		assertEquals(-1250000, shop.getLongitude());
	}

	@Test
	public void aCacheOlderThanADayIsDroppedOnlyWhenTheNetworkIsUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new Location(context.getFilesDir().toString());
		File cache = new File(context.getFilesDir(), "locations.json");
		try (FileWriter out = new FileWriter(cache)) {
			out.write("{\"objects\":[]}");
		}
		assertEquals("{\"objects\":[]}", Location.getJsonData(context));

		cache.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("{\"objects\":[]}", Location.getJsonData(context));

		shadowOf(cm).setActiveNetworkInfo(connected);
		assertTrue(Location.getJsonData(context).contains("North Store"));
	}
}
