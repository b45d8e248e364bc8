/*
 * Builds time text for lists. getInterval and getIntervalMonthDate label one timestamp against
 * now, while daysBetween and daysBetweenHour measure the distance between two formatted strings.
 * The string methods share parse, which returns a Calendar or null. Day counts go through
 * dayNumber, which maps a local date to a day index.
 */
package com.brarero.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Relative time labels and day/hour distances. */
public class IntervalUtil {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Epoch milliseconds as a time relative to now: "刚刚", "5分钟前", "3小时前", "2天前"; older than
	 * 30 days or in the future as "yyyy-MM-dd HH:mm". null gives "".
	 */
	public static String getInterval(Long time) {
		if (time == null) {
			return "";
		}
		long diff = System.currentTimeMillis() - time;
		// A future time would give negative minutes, so it gets the absolute format along with the
		// old ones.
		if (diff < 0 || diff >= 30 * DAY) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
		}
		if (diff < MINUTE) {
			return "刚刚";
		}
		if (diff < HOUR) {
			// Integer division truncates: 119 s gives 1分钟前, and 59 min 59 s gives 59分钟前.
			return diff / MINUTE + "分钟前";
		}
		if (diff < DAY) {
			return diff / HOUR + "小时前";
		}
		return diff / DAY + "天前";
	}

	/** Day label of a list group: "今天", "昨天", otherwise "MM月dd日". */
	public static String getIntervalMonthDate(long time) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		Calendar today = Calendar.getInstance();
		// Calendar dates are compared, not 24-hour spans: 23:59 yesterday seen at 00:01 today is
		// 昨天. A future date gives a negative difference and falls through to the date format.
		int days = dayNumber(today) - dayNumber(day);
		if (days == 0) {
			return "今天";
		}
		if (days == 1) {
			return "昨天";
		}
		return new SimpleDateFormat("MM月dd日").format(new Date(time));
	}

	/**
	 * Calendar days from the date of {@code from} to the date of {@code to} (both in the pattern),
	 * negative when {@code to} is earlier; 0 when either does not parse.
	 */
	public static int daysBetween(String from, String to, String pattern) {
		Calendar a = parse(from, pattern);
		Calendar b = parse(to, pattern);
		if (a == null || b == null) {
			return 0;
		}
		return dayNumber(b) - dayNumber(a);
	}

	/** Whole hours from {@code from} to {@code to}, negative when {@code to} is earlier; 0 when either does not parse. */
	public static long daysBetweenHour(String from, String to, String pattern) {
		Calendar a = parse(from, pattern);
		Calendar b = parse(to, pattern);
		if (a == null || b == null) {
			return 0;
		}
		// Division truncates toward zero: 90 minutes gives 1 and -90 minutes gives -1.
		return (b.getTimeInMillis() - a.getTimeInMillis()) / HOUR;
	}

	private static Calendar parse(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			Calendar c = Calendar.getInstance();
			// Parsed in the device's default time zone.
			c.setTime(new SimpleDateFormat(pattern).parse(text));
			return c;
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Days since 1970-01-01 of the calendar's local date (independent of time of day and DST). */
	private static int dayNumber(Calendar c) {
		Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		utc.clear();
		// Only year, month and day are kept, placed at UTC midnight, so every day spans exactly
		// DAY ms and a 23- or 25-hour local day cannot shift the count.
		utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		return (int) (utc.getTimeInMillis() / DAY);
	}
}
