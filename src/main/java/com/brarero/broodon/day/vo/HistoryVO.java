/*
 * Gson fills both fields by reflection, so there are no setters, and a missing key leaves 0 or
 * null.
 */
package com.brarero.broodon.day.vo;

/**
 * An event that happened on today's date in history, from /h/findHistoryToday (Gson; field names
 * are the JSON keys).
 */
public class HistoryVO {

	/** Epoch milliseconds; the year is what the list shows. */
	private long hisTime;
	private String hisContent;

	public long getHisTime() {
		return hisTime;
	}

	public String getHisContent() {
		return hisContent;
	}
}
