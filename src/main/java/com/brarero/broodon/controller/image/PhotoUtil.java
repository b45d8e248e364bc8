/*
 * Gives the camera a timestamped target file Uri, and turns an album pick into a file path that
 * ImageCompress.scal copies at reduced size. The pick may arrive as a file Uri or as a content
 * Uri.
 */
package com.brarero.broodon.controller.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.brarero.util.SelectFileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Camera and album helpers.
 */
public class PhotoUtil {

	/**
	 * A new file Uri in the public pictures folder for the camera to write its photo to.
	 */
	public static Uri createImageFile() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// Names go down to the second, so two photos taken in the same second map to the same
		// file.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
		return Uri.fromFile(new File(dir, name));
	}

	/**
	 * A scaled copy of an album picture; the Uri is a file path (Uri.parse of a path) or a content
	 * Uri.
	 */
	public static File dealAlbum(Context context, Uri uri) {
		String path;
		// A Uri with no scheme, such as Uri.parse of a bare path, is treated as a file path.
		if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) {
			path = uri.getPath();
		} else {
			// Content Uris are resolved to a file path by SelectFileUtil, because scal decodes
			// from the file system.
			path = SelectFileUtil.getInstance().getPath(context, uri);
		}
		return ImageCompress.scal(Uri.fromFile(new File(path)), context);
	}

	/**
	 * A scaled copy of the picture an album picker returned.
	 */
	public static File dealAlbum(Context context, Intent data) {
		return dealAlbum(context, data.getData());
	}
}
