/*
 * Orders dotted version strings numerically, part by part. compare splits each side and reads
 * every part's leading digits through number. The shorter side is padded with zeros, and only when
 * all parts tie does an empty side lose.
 */
package com.brarero.util;

public class VersionUtil {

	/**
	 * Compares dotted versions part by part as numbers ("1.0.10" > "1.0.9"); a part counts by its
	 * leading digits ("23|x" is 23), a missing part as 0. Returns 1, 0 or -1. An empty or null
	 * version is lower than any other, so compare("", "1.0.23") is -1.
	 */
	public static int compare(String a, String b) {
		// split drops trailing empty strings, so "1.0." splits like "1.0". An empty middle part,
		// as in "1..2", reads as 0.
		String[] pa = isBlank(a) ? new String[0] : a.trim().split("\\.");
		String[] pb = isBlank(b) ? new String[0] : b.trim().split("\\.");
		int n = Math.max(pa.length, pb.length);
		for (int i = 0; i < n; i++) {
			// "1.0" and "1.0.0" compare equal because the missing third part reads as 0.
			long x = i < pa.length ? number(pa[i]) : 0;
			long y = i < pb.length ? number(pb[i]) : 0;
			if (x != y) {
				return x > y ? 1 : -1;
			}
		}
		// Reached only when all parts are equal, as for "" against "0". The loop sees 0 and 0, and
		// this check still ranks the empty side lower.
		if (pa.length == 0 && pb.length > 0) {
			return -1;
		}
		if (pb.length == 0 && pa.length > 0) {
			return 1;
		}
		return 0;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static long number(String part) {
		long value = 0;
		for (int i = 0; i < part.length(); i++) {
			char c = part.charAt(i);
			if (c < '0' || c > '9') {
				break;
			}
			value = value * 10 + (c - '0');
		}
		return value;
	}
}
