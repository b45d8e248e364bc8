/*
 * Static helpers used across the app: text emptiness, date formatting and parsing, MD5 hex, the
 * app's version from PackageManager, file size and path text, screen width, a plain alert and two
 * local broadcasts. Nothing is cached between calls; the only shared state is the public
 * JPUSH_DEBUG flag.
 */
package com.brarero.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonUtil {

	/** JPush debug logging. */
	public static boolean JPUSH_DEBUG = false;

	/** True for null, "" and the text "null" (callers test {@code isEmpty(number + "")}). */
	public static boolean isEmpty(String str) {
		// Example: isEmpty(null + "") is true because the concatenation yields "null". A single
		// space is not empty.
		return str == null || str.length() == 0 || "null".equals(str);
	}

	public static String formatDate(Date date, String pattern) {
		// A new SimpleDateFormat is made per call, so no formatter instance is shared between
		// threads.
		return new SimpleDateFormat(pattern).format(date);
	}

	/** Parses text in the given pattern; a mismatch throws IllegalArgumentException. */
	public static Date formateToDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			// The ParseException is kept as the cause.
			throw new IllegalArgumentException("\"" + text + "\" does not match " + pattern, e);
		}
	}

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String getCurrentDateTime() {
		return getCurrentDateTime("yyyy-MM-dd HH:mm:ss");
	}

	public static String getCurrentDateTime(String pattern) {
		return formatDate(new Date(), pattern);
	}

	public static Date getCurrentDate() {
		return new Date();
	}

	/** MD5 of the UTF-8 bytes as lowercase hex. */
	public static String getMd5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns a negative byte into 0..255, and %02x pads it to two digits: -1
				// gives ff and 10 gives 0a. The 16 digest bytes make 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Returns "" instead of throwing when the algorithm or the charset is unavailable.
			return "";
		}
	}

	/** versionName of the app, "" if unknown. */
	public static String getVerName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null && info.versionName != null ? info.versionName : "";
	}

	/** versionCode of the app, -1 if unknown. */
	public static int getVerCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.versionCode : -1;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Byte count as text: "512B", "1.50KB", "3.20MB", "1.02GB". */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			// Example: 1536 gives 1.50KB and exactly 1048576 gives 1.00MB; the result always has
			// two decimals above bytes.
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/** Screen width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Last segment of a path: "/sdcard/voice/a.amr" gives "a.amr". */
	public static String getFileNameByPath(String path) {
		if (path == null) {
			return "";
		}
		// Without a slash, lastIndexOf gives -1 and the whole string comes back. A trailing slash
		// gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static void alertDialog(Context context, String title, String msg) {
		// The null listener leaves the button to just close the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", null).show();
	}

	/** Asks the home conversation list to reload (local broadcast of the given action). */
	public static void UpdateHomeTalk(String action, Context context) {
		// Only receivers registered with LocalBroadcastManager in this process get the intent.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
	}

	/** Asks the address book to reload (local broadcast of the given action). */
	public static void UpdateAddressBook(String action, Context context) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
	}
}
