/*
 * Static helpers around Bitmap files. resizeImage computes a proportional downscale, and
 * resizeAndWriteImageToFile combines it with writeImageToFile and frees the temporary copy. The
 * write methods pick the format from the file name. getThumbnailSize, getFileName and
 * updateGallery support the same flow of storing and showing images.
 */
package org.jalronor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Reading, resizing and writing of the images the app sends and shows. Sizes are the longest side
 * in pixels; images are never enlarged. Files are written as JPEG (quality 90) unless the name
 * ends with ".png".
 */
public class ImageHelper {
	private static final int JPEG_QUALITY = 90;

	/**
	 * Returns null for a missing or undecodable file.
	 */
	public static Bitmap getImageFromFile(String path) {
		if (path == null)
			return null;
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Scales the image down so its longest side is at most max; a smaller image is returned as is.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int max) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int longest = Math.max(width, height);
		// A max of 0 or less means no limit, and the input bitmap itself is returned, not a copy.
		if (max <= 0 || longest <= max)
			return bitmap;
		// Example: 4000 by 3000 with max 1000 gives a ratio of 0.25 and a size of 1000 by 750. A
		// 5000 by 2 strip gives a height of round(0.4) = 0, which is raised to 1 so the bitmap
		// stays valid.
		float ratio = (float) max / longest;
		int new_width = Math.max(1, Math.round(width * ratio));
		int new_height = Math.max(1, Math.round(height * ratio));
		return Bitmap.createScaledBitmap(bitmap, new_width, new_height, true);
	}

	/**
	 * Writes the image, scaled down to max, as dir/name, creating dir if needed.
	 */
	public static void resizeAndWriteImageToFile(Bitmap bitmap, int max, String dir, String name) {
		Bitmap resized = resizeImage(bitmap, max);
		writeImageToFile(resized, dir, name);
		// the caller keeps using the original
		if (resized != bitmap)
			resized.recycle();
	}

	/**
	 * The longest side of a chat thumbnail: half the screen's shorter side, never more than the
	 * image itself.
	 */
	public static int getThumbnailSize(Context context, int width, int height) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: a 1080 by 1920 screen gives 540, and a 400 by 300 image then caps the result at
		// 400.
		int size = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
		return Math.min(size, Math.max(width, height));
	}

	/**
	 * The last part of a path: "/a/b/c.jpg" gives "c.jpg".
	 */
	public static String getFileName(String path) {
		// A path with no slash has a lastIndexOf of -1, so the whole string is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Asks the media scanner to add the file to the gallery.
	 */
	public static void updateGallery(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
	}

	public static void writeImageToFile(Bitmap bitmap, String dir, String name) {
		// mkdirs creates any missing parents too; when dir already exists it leaves it as is, and
		// its result is not checked.
		new File(dir).mkdirs();
		writeImageToFile(bitmap, dir + "/" + name);
	}

	public static void writeImageToFile(Bitmap bitmap, String path) {
		Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// Only JPEG uses the quality; PNG is lossless and ignores it.
			bitmap.compress(format, JPEG_QUALITY, out);
			out.flush();
		} catch (IOException e) {
			// Errors are printed and not rethrown, so callers return normally whether or not the
			// file was written.
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
