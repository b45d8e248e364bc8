// Stand-in for the JPush demo's com.example.jpushdemo.ExampleUtil (not published as a library):
// only the two helpers the app calls.
package com.example.jpushdemo;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ExampleUtil {

	/** True for null, "" and blank text. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** The device id, or defaultValue when it cannot be read. */
	public static String getImei(Context context, String defaultValue) {
		try {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = manager.getDeviceId();
			if (imei != null && imei.length() > 0) {
				return imei;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}
}
