/*
 * Builds centre-cropped bitmaps: it picks the part of the source whose aspect ratio matches the
 * destination and draws it, filtered, into a new ARGB_8888 bitmap of the requested size.
 */
package com.ixmetia.droid.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScalingUtilities {
	public static enum ScalingLogic {
		/** Scale the source, keeping its aspect ratio, to cover the destination; crop the excess evenly from both sides. */
		CROP
	}

	/**
	 * Returns a bitmap of exactly dstWidth x dstHeight made from the source as the scaling logic says.
	 */
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		int srcWidth = unscaledBitmap.getWidth();
		int srcHeight = unscaledBitmap.getHeight();
		Rect srcRect;
		// A source wider than the destination loses its sides, a taller one its top and bottom.
		if ((float) srcWidth / srcHeight > (float) dstWidth / dstHeight) {
			// Example: a 400x200 source into 100x100 keeps a width of round(200*100/100)=200, so
			// left=(400-200)/2=100 and the rect spans x 100..300 and y 0..200.
			int width = Math.round((float) srcHeight * dstWidth / dstHeight);
			int left = (srcWidth - width) / 2;
			srcRect = new Rect(left, 0, left + width, srcHeight);
		} else {
			// Example: a 200x400 source into 100x100 keeps a height of 200 and starts at top=100,
			// trimming 100 pixels from the top and 100 from the bottom.
			int height = Math.round((float) srcWidth * dstHeight / dstWidth);
			int top = (srcHeight - height) / 2;
			srcRect = new Rect(0, top, srcWidth, top + height);
		}
		Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		// The destination rect is the whole new bitmap, so the chosen part is stretched to fill it
		// exactly, and the filter flag smooths the resampling.
		canvas.drawBitmap(unscaledBitmap, srcRect, new Rect(0, 0, dstWidth, dstHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledBitmap;
	}
}
