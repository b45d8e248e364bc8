/*
 * Decodes the file behind a file Uri at reduced size through BitmapUtils.decodeSampled and writes
 * it out as a new JPEG. The copy goes to the app's external pictures folder, or to an internal
 * folder when that is unavailable. On any failure the untouched original file is returned instead.
 */
package com.brarero.broodon.controller.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Makes a scaled-down JPEG copy of a picture for storing and uploading.
 */
public class ImageCompress {

	/** Longest side of the copy, about. */
	private static final int MAX_SIDE = 1280;

	/**
	 * Writes a scaled JPEG (quality 80) copy of the picture at the file Uri into the app's pictures
	 * folder and returns it; returns the original file when it cannot be decoded or written.
	 */
	public static File scal(Uri fileUri, Context context) {
		String path = fileUri.getPath();
		File original = new File(path);
		// With MAX_SIDE 1280, a 3000 px photo is sampled by 2 to 1500 px, because 3000/4 = 750
		// falls below 1280.
		Bitmap bitmap = BitmapUtils.decodeSampled(path, MAX_SIDE);
		if (bitmap == null) {
			return original;
		}
		FileOutputStream out = null;
		try {
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (dir == null) {
				dir = new File(context.getFilesDir(), "pictures");
			}
			dir.mkdirs();
			// createTempFile picks a unique name on every call, so earlier copies are never
			// overwritten.
			File scaled = File.createTempFile("scal_", ".jpg", dir);
			out = new FileOutputStream(scaled);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			return scaled;
		} catch (Exception e) {
			e.printStackTrace();
			return original;
		} finally {
			// The stream is closed in finally on both the success path and the failure path.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
