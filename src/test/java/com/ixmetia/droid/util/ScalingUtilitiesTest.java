/*
 * Tests ScalingUtilities.createScaledBitmap in CROP mode by scaling bitmaps painted with three
 * equal colour bands. Each result must have exactly the requested size and show only the middle,
 * green band, which proves the crop is taken from the source's centre rather than an edge.
 */
package com.ixmetia.droid.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScalingUtilitiesTest {
	/** Three bands, red, green and blue, across a wide source or down a tall one. */
	private static Bitmap bands(int width, int height, boolean across) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
		Paint paint = new Paint();
		for (int i = 0; i < 3; i++) {
			paint.setColor(colors[i]);
			if (across) {
				// Band edges use integer division, so adjacent bands always touch. For width 300
				// they span x 0 to 100, 100 to 200 and 200 to 300.
				canvas.drawRect(i * width / 3, 0, (i + 1) * width / 3, height, paint);
			} else {
				canvas.drawRect(0, i * height / 3, width, (i + 1) * height / 3, paint);
			}
		}
		return bitmap;
	}

	private static void assertAll(Bitmap bitmap, int color) {
		// Samples every seventh pixel in each direction, not every pixel. A 50 by 50 result is
		// checked at x and y 0, 7, up to 49, which is 64 points.
		for (int x = 0; x < bitmap.getWidth(); x += 7) {
			for (int y = 0; y < bitmap.getHeight(); y += 7) {
				assertEquals(color, bitmap.getPixel(x, y));
			}
		}
	}

	@Test
	public void cropGivesTheExactSizeFromTheSourcesCentre() {
		// For the whole 50 by 50 result to be green, the kept part of the 300 by 100 source must
		// lie within x 100 to 200, the middle band.
		Bitmap fromWide = ScalingUtilities.createScaledBitmap(bands(300, 100, true), 50, 50, ScalingUtilities.ScalingLogic.CROP);
		assertEquals(50, fromWide.getWidth());
		assertEquals(50, fromWide.getHeight());
		assertAll(fromWide, Color.GREEN);

		// The 60 by 40 target is wider in shape than the 90 by 300 source, so the crop cuts rows
		// instead, and it must stay within the green rows 100 to 200.
		Bitmap fromTall = ScalingUtilities.createScaledBitmap(bands(90, 300, false), 60, 40, ScalingUtilities.ScalingLogic.CROP);
		assertEquals(60, fromTall.getWidth());
		assertEquals(40, fromTall.getHeight());
		assertAll(fromTall, Color.GREEN);
	}
}
