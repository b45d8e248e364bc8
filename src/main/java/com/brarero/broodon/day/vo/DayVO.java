/*
 * A plain serializable holder for one anniversary or reminder record, accessed only through
 * getters and setters. No field is checked, converted or kept in step with another here.
 */
package com.brarero.broodon.day.vo;

import java.io.Serializable;

/**
 * One row of the day table (an anniversary or reminder). datetimeType is 1 for solar, 2 for lunar
 * (0 is read as solar); remindDatetime is always "yyyy年MM月dd日 HH:mm" in the solar calendar.
 */
public class DayVO implements Serializable {

	/**
	 * The explicit id keeps serialized copies readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 0 on a new object until it is set.
	 */
	private int dayId;
	private String userid;
	private String username;
	private String phone;
	private String eventId;
	private String eventName;
	/**
	 * Any int is accepted. Readers must treat 0 the same as 1, because a new object starts at 0.
	 */
	private int datetimeType;
	private String remindDatetime;
	/**
	 * Plain text with no link to remindDatetime, so code that changes one must update the other
	 * itself.
	 */
	private String remindLunarDatetime;
	private String remindId;
	private String remindType;
	private String repeatId;
	private String repeatType;
	/**
	 * An int flag that is 0 on a new object.
	 */
	private int isReminded;
	private String createDate;
	private String lastUpdateDatetime;

	public int getDayId() {
		return dayId;
	}

	public void setDayId(int dayId) {
		this.dayId = dayId;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public int getDatetimeType() {
		return datetimeType;
	}

	public void setDatetimeType(int datetimeType) {
		this.datetimeType = datetimeType;
	}

	public String getRemindDatetime() {
		return remindDatetime;
	}

	public void setRemindDatetime(String remindDatetime) {
		this.remindDatetime = remindDatetime;
	}

	public String getRemindLunarDatetime() {
		return remindLunarDatetime;
	}

	public void setRemindLunarDatetime(String remindLunarDatetime) {
		this.remindLunarDatetime = remindLunarDatetime;
	}

	public String getRemindId() {
		return remindId;
	}

	public void setRemindId(String remindId) {
		this.remindId = remindId;
	}

	public String getRemindType() {
		return remindType;
	}

	public void setRemindType(String remindType) {
		this.remindType = remindType;
	}

	public String getRepeatId() {
		return repeatId;
	}

	public void setRepeatId(String repeatId) {
		this.repeatId = repeatId;
	}

	public String getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(String repeatType) {
		this.repeatType = repeatType;
	}

	public int getIsReminded() {
		return isReminded;
	}

	public void setIsReminded(int isReminded) {
		this.isReminded = isReminded;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}

	public void setLastUpdateDatetime(String lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
}
