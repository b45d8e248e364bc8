/*
 * Content provider that install registers under MediaStore.AUTHORITY. Every query answers with one
 * fixed song row at songPath. A scan_file call records the scanned path in the static scanned list
 * and returns a content Uri whose last segment is that path's index, and fileOf maps such a Uri
 * back to the file. The state is static and so outlives a test; install clears it and must run
 * before the screens under test use the media store.
 */
package com.brarero.broodon.notes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for the tests: one song row (path, title, artist) for every query, and
 * file scans (the framework scans a camera's output file into a content Uri) that remember the file.
 */
public class DeviceMedia extends ContentProvider {
	/**
	 * May be null (ImageTest installs with null), and the _data column is then null.
	 */
	static String songPath;
	/**
	 * Position in this list equals the last Uri segment that call hands out.
	 */
	static final List<String> scanned = new ArrayList<String>();

	/** Registers the media store; queries answer with the song at the given path. */
	public static void install(String songPath) {
		DeviceMedia.songPath = songPath;
		scanned.clear();
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data", "title", "artist", "duration"});
		cursor.addRow(new Object[] {7, songPath, "月亮代表我的心", "邓丽君", "215000"});
		return cursor;
	}

	/** The file behind a Uri a scan gave. */
	static File fileOf(Uri scannedUri) {
		// For example, the first scan returns .../media/0, and fileOf maps it to scanned.get(0); a
		// Uri with a non-numeric last segment throws NumberFormatException.
		return new File(scanned.get(Integer.parseInt(scannedUri.getLastPathSegment())));
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			scanned.add(arg);
			// The index is size minus one after the add, so indices start at 0 and rise by one per
			// scan; any other method gets an empty Bundle.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (scanned.size() - 1)));
		}
		return out;
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri reports audio/mpeg, whatever it points to.
		return "audio/mpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
