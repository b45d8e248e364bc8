/*
 * Decodes local images at reduced resolution and cuts fixed-size thumbnails. Every image path goes
 * through decodeSampled, which reads the bounds first and then decodes with a power-of-two
 * inSampleSize. The thumbnail methods then centre-crop with ThumbnailUtils, recycling the
 * intermediate bitmap.
 */
package com.brarero.broodon.controller.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

/**
 * Bitmap helpers for local image and video files. Each returns null when the file cannot be
 * decoded.
 */
public class BitmapUtils {

	/**
	 * A w x h centre-cropped thumbnail of an image file.
	 */
	public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
		// Decoding toward the larger requested side keeps enough pixels for the crop. A width or
		// height of zero or less returns the sampled bitmap uncropped.
		Bitmap bitmap = decodeSampled(imagePath, Math.max(width, height));
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * A w x h thumbnail of a video file; kind is MediaStore.Images.Thumbnails.MINI_KIND (1) or
	 * MICRO_KIND (3). A size of 0 (a view not laid out yet) keeps the frame's own size.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		Bitmap bitmap = null;
		try {
			bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * The image file for full-screen viewing, scaled down to at most about 1600 px a side.
	 */
	public static Bitmap fileToBitmap(String filePath) {
		return decodeSampled(filePath, 1600);
	}

	/**
	 * The image file for a small preview, scaled down to at most about 400 px a side.
	 */
	public static Bitmap fileToSmallBitmap(String filePath) {
		return decodeSampled(filePath, 400);
	}

	/**
	 * Decodes with a power-of-two sample size so the longer side is not much above maxSide.
	 */
	static Bitmap decodeSampled(String filePath, int maxSide) {
		if (filePath == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight, without allocating any pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int longer = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// Worked example: a 4000 px side with maxSide 1600 gives 4000/2 = 2000 ≥ 1600, so the size
		// becomes 2; then 4000/4 = 1000 < 1600 stops the loop, and the image decodes at 2000 px. A
		// maxSide of 0, or bounds of -1 from an unreadable file, leaves the size at 1.
		while (maxSide > 0 && longer / (sampleSize * 2) >= maxSide) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		try {
			return BitmapFactory.decodeFile(filePath, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}
}
