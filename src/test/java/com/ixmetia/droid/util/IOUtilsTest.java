/*
 * Runs IOUtils.getUrlAsFile twice into one stream on a file in the app's files directory. It
 * expects 0 for an image that exists and 1 for a page that does not, then compares the file with
 * the image kept under stubs/server/media.
 */
package com.ixmetia.droid.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {
	@Test
	public void getUrlAsFileCopiesTheWholeBodyAndFailsOnAMissingPage() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "nebula.png");
		try (FileOutputStream fos = new FileOutputStream(file)) {
			assertEquals(Integer.valueOf(0), IOUtils.getUrlAsFile("https://dyn0.media.shop.example/freebies/wallpapers/nebula.png", fos));
			assertEquals(Integer.valueOf(1), IOUtils.getUrlAsFile("https://dyn0.media.shop.example/no-such-page.png", fos));
		}
		// Both calls share fos, so an exact byte match also shows that the failed second call
		// appended nothing after the first body.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/media/freebies/wallpapers/nebula.png")), Files.readAllBytes(file.toPath()));
	}
}
