/*
 * Launches the gallery pickers and, after one returns, resolves its Uri to a local file path.
 * getPath first tries the cheap sources: the Uri's own path for file Uris, and the data column
 * through queryString for document and content Uris. If those give nothing readable, it falls back
 * to copyToFiles, which streams the content into the app's files directory. The singleton holds no
 * state between calls, so selecting and resolving may happen in any order.
 */
package com.brarero.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the system pickers for pictures and videos and turns the Uri they return into a file path.
 * Pictures come back under request 2 (GET_CONTENT, before KitKat) or 3 (PICK), videos under 5 or 6.
 */
public class SelectFileUtil {

	private static SelectFileUtil instance;

	private SelectFileUtil() {
	}

	/**
	 * synchronized, so two first calls cannot create two instances.
	 */
	public static synchronized SelectFileUtil getInstance() {
		if (instance == null) {
			instance = new SelectFileUtil();
		}
		return instance;
	}

	public void selectPicture(Activity activity) {
		// Below KitKat, ACTION_GET_CONTENT is used with a MIME type; from KitKat on, the media
		// store's pick screen is used. Each path has its own request code.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			activity.startActivityForResult(intent, 2);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, 3);
		}
	}

	public void selectVideo(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("video/*");
			activity.startActivityForResult(intent, 5);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, 6);
		}
	}

	/**
	 * The file path behind a picked Uri: file and plain-path Uris give their path; media and
	 * document Uris their data column. When a content Uri has no readable path, its content is
	 * copied into the app's files and that copy's path is returned.
	 */
	public String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A null scheme means the Uri is a bare path, which is returned as is. File Uris are not
		// checked for readability.
		if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		String path = null;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			// Document ids look like "primary:DCIM/a.jpg" or "image:42". The part before the colon
			// names the volume or media type; the part after it is the relative path or the row
			// id.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				// Only the primary volume maps to a path. Other volumes leave path null and end up
				// copied.
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					// Example: "primary:DCIM/a.jpg" becomes the external storage directory plus
					// "/DCIM/a.jpg".
					path = Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.media.documents".equals(uri.getAuthority())
					&& split.length > 1) {
				Uri contentUri = null;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri != null) {
					// The row id from the document id selects the media row. A type other than
					// image, video or audio leaves path null.
					path = queryString(context, contentUri, MediaStore.MediaColumns.DATA,
							"_id=?", new String[] { split[1] });
				}
			}
		} else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
			path = queryString(context, uri, MediaStore.MediaColumns.DATA, null, null);
		}
		// This also catches a path the media store gives but the app cannot read. If the copy
		// fails as well, the unreadable path or null is returned.
		if (path == null || !new File(path).canRead()) {
			String copy = copyToFiles(context, uri);
			if (copy != null) {
				path = copy;
			}
		}
		return path;
	}

	private String queryString(Context context, Uri uri, String column, String selection,
			String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, selection,
					selectionArgs, null);
			// Only the first row is read. getColumnIndex gives -1 when the provider lacks the
			// column, and the method then returns null.
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			// Any failure, such as a provider refusing the query, becomes null, which getPath
			// treats as no path.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Copies the Uri's content to files/picked/, keeping its display name; null when unreadable.
	 */
	private String copyToFiles(Context context, Uri uri) {
		String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME, null, null);
		if (name == null) {
			// Without a display name, the current time keeps the names of different picks apart.
			name = System.currentTimeMillis() + "_" + uri.getLastPathSegment();
		}
		File dir = new File(context.getFilesDir(), "picked");
		dir.mkdirs();
		// Slashes become underscores, so the name stays one file directly inside picked/.
		File file = new File(dir, name.replace('/', '_'));
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			// FileOutputStream truncates, so a later pick with the same name overwrites the
			// earlier copy.
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
