/*
 * A ContentProvider registered under the contacts authority that answers every query with the rows
 * given to install, whatever the URI, selection or order asked. Writes change nothing, and getType
 * gives null. The rows live in a static field, so install must run before the code under test
 * queries contacts, and the latest install replaces earlier rows.
 */
package com.brarero.broodon;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** Test stand-in for the phone's contacts provider: the name and number rows a test gives. */
public class TestContacts extends ContentProvider {
	private static Object[][] rows;

	/** Installs the provider with rows of { name, number }. */
	public static void install(Object[]... contacts) {
		rows = contacts;
		Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The caller must pass a projection, and every row must hold exactly as many values as it
		// has columns, in the same order; otherwise MatrixCursor throws.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] row : rows) {
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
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
