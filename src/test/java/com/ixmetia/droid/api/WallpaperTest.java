package com.ixmetia.droid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	@Test
	public void fromJSONSkipsAMissingKeyAndKeepsABadDate() throws Exception {
		assertNull(Wallpaper.fromJSON(new JSONObject("{\"file\":\"https://media.shop.example/a/b\",\"name\":\"N\",\"author\":\"A\"}")));

		Wallpaper wallpaper = Wallpaper.fromJSON(new JSONObject(
				"{\"file\":\"https://media.shop.example/a/b\",\"name\":\"N\",\"author\":\"A\",\"date_added\":\"yesterday\"}"));
		assertEquals("N", wallpaper.getName());
		assertNull(wallpaper.getDateAdded());
	}
}
