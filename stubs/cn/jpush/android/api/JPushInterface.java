// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (not served by Maven Central).
// No push service runs here, so these calls have nothing to act on.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	/** Bundle key under which a push carries its custom JSON. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	/**
	 * Ignored here; in the JPush SDK this switches the SDK's debug logging.
	 */
	public static void setDebugMode(boolean debug) {
	}

	/** Starts the push service; the stand-in has none to start. */
	public static void init(Context context) {
	}

	/** Clears the notifications shown by pushes; the stand-in never shows any. */
	public static void clearAllNotifications(Context context) {
	}
}
