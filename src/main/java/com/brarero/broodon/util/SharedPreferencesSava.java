/*
 * Reads and writes single string values in private SharedPreferences files named by the caller.
 * The lazily created, synchronized singleton holds no state, so every call goes straight to the
 * named file.
 */
package com.brarero.broodon.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores strings in named SharedPreferences files (e.g. the cached conversation list, one file
 * per user id).
 */
public class SharedPreferencesSava {
	private static SharedPreferencesSava instance;

	private SharedPreferencesSava() {
	}

	public static synchronized SharedPreferencesSava getInstance() {
		if (instance == null) {
			instance = new SharedPreferencesSava();
		}
		return instance;
	}

	/** Returns the stored value, or "" when there is none. */
	public String getStringValue(Context context, String fileName, String key) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}

	public void savaStringValue(Context context, String fileName, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// commit() writes to disk before returning, so a call on the UI thread blocks it for the
		// write.
		preferences.edit().putString(key, value).commit();
	}
}
