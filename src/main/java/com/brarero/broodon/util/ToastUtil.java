/*
 * Shows a toast with the given text at once, long or short, through a static call that keeps no
 * state.
 */
package com.brarero.broodon.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/** Long toast. */
	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/** Short toast. */
	public static void showShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
