/*
 * Gets a still frame from a video and shows it. createVideoThumbnail reads a frame with
 * MediaMetadataRetriever, always releases it, and crops the frame to the requested size.
 * showVideoThumbnail does this on a new thread and posts the result to the view.
 */
package com.brarero.broodon.util;

import java.util.HashMap;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

/**
 * Video helpers.
 */
public class VideoUtil {

	/**
	 * Takes a frame of the video at the given URL (or local path) and scales it to width x height.
	 * Returns null when no frame can be read.
	 */
	public static Bitmap createVideoThumbnail(String url, int width, int height) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only http and https urls use the network overload; anything else is read as a local
			// path. A null url throws inside the try, so the method returns null.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			bitmap = retriever.getFrameAtTime();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bitmap == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * Reads the frame of createVideoThumbnail off the UI thread (a URL is fetched from the server)
	 * and shows it in the view once read.
	 */
	public static void showVideoThumbnail(final ImageView view, final String url, final int width, final int height) {
		new Thread(() -> {
			final Bitmap frame = createVideoThumbnail(url, width, height);
			// view.post runs the update on the UI thread, and a null frame clears the image.
			view.post(() -> view.setImageBitmap(frame));
		}).start();
	}
}
