/*
 * Checks how Wallpaper parses one JSON entry and how it reads the cached list file.
 */
package com.ixmetia.droid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	@Test
	public void fromJSONSkipsAMissingKeyAndKeepsABadDate() throws Exception {
		// Without date_added the entry is rejected, and fromJSON gives null.
		assertNull(Wallpaper.fromJSON(new JSONObject("{\"file\":\"https://media.shop.example/a/b\",\"name\":\"N\",\"author\":\"A\"}")));

		// A date that is present but cannot be parsed still yields a wallpaper, with a null date.
		Wallpaper wallpaper = Wallpaper.fromJSON(new JSONObject(
				"{\"file\":\"https://media.shop.example/a/b\",\"name\":\"N\",\"author\":\"A\",\"date_added\":\"yesterday\"}"));
		assertEquals("N", wallpaper.getName());
		assertNull(wallpaper.getDateAdded());
	}

	@Test
	public void theCachedListIsReadAsUtf8() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// The constructor, given the files directory, sets where getWallpapers reads from; the
		// file is written after it.
		new Wallpaper(dir.toString());
		Files.write(new File(dir, "wallpapers.json").toPath(), ("{\"wallpapers\":[{\"file\":\"https://media.shop.example/a/b\","
				+ "\"name\":\"Nébuleuse\",\"author\":\"Zoë\",\"date_added\":\"2011-03-05T10:20:30\"}]}").getBytes(StandardCharsets.UTF_8));
		// The accented name survives only if the cached list is decoded as UTF-8.
		assertEquals("Nébuleuse", Wallpaper.getWallpapers().get(0).getName());
	}
}
