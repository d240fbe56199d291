/*
 * Decodes in two passes. A bounds-only decode fills outWidth and outHeight, getSampleSize turns
 * them into a power-of-two inSampleSize, and a second decode uses fresh options with only that
 * value set. getarraybitmap goes the other way and encodes a bitmap as PNG bytes.
 */
package org.jalronor.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Decodes images at a reduced size: bounds first, then a power-of-two inSampleSize that keeps both
 * sides at least the requested width and height (as GcmIntentService.decodeResource does).
 */
public class ScaledBitmap {

	/**
	 * Returns null for a missing or undecodable file.
	 */
	public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
		if (path == null || !new File(path).isFile())
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds the call returns null and only fills in the sizes. An
		// undecodable file leaves the width at -1, which gives a sample size of 1, and the second
		// decode then returns null.
		BitmapFactory.decodeFile(path, options);
		// A new Options object is used, so inJustDecodeBounds is off for the real decode.
		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
		return BitmapFactory.decodeFile(path, options2);
	}

	/**
	 * Returns null for null or undecodable bytes.
	 */
	public static Bitmap decodeBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
		if (data == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = getSampleSize(options, reqWidth, reqHeight);
		return BitmapFactory.decodeByteArray(data, 0, data.length, options2);
	}

	/**
	 * The bitmap as PNG bytes; null for a null bitmap.
	 */
	public static byte[] getarraybitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Halves while both halved sides stay at least the requested size.
	 */
	private static int getSampleSize(BitmapFactory.Options bounds, int reqWidth, int reqHeight) {
		int width_tmp = bounds.outWidth, height_tmp = bounds.outHeight;
		int scale = 1;
		// A requested width or height of zero or less skips scaling, and the image is decoded at
		// full size.
		if (reqWidth <= 0 || reqHeight <= 0)
			return scale;
		// Example: 1600x1200 with a request of 300x300. The sizes 800x600 and 400x300 both pass,
		// while 200x150 fails, so the scale is 4 and the image decodes at 400x300.
		while (width_tmp / 2 >= reqWidth && height_tmp / 2 >= reqHeight) {
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		return scale;
	}
}
