/*
 * Holds a user as Gson builds it from server JSON; the same type also serves as a conversation
 * row, with the message fields holding the latest message. Gson fills fields by reflection, so
 * fields without setters are still set from the JSON. Keys absent from the JSON leave the Java
 * defaults of 0 and null.
 */
package com.brarero.broodon.login;

import java.io.Serializable;

/**
 * A user as the server sends it (Gson: field names are the JSON keys). Conversation rows of the
 * home list also carry the last message (messageContent, messageTime, sendId, isCheck).
 */
public class UserVO implements Serializable {

	/**
	 * A fixed value keeps serialized copies, such as ones passed in an Intent, matching this class
	 * after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private int userId;
	private String userTel;
	private String userName;
	private String userNicename;
	/** Relative path, e.g. uploadFiles/userInfo/x.jpg. */
	private String userImage;
	/** 1 male, 0 female. */
	private int userSex;
	private String userSign;
	private String userEmail;
	/** 1 when the real name is certified. */
	private int userIsCert;
	private int userLvl;
	private int userExp;
	private int userPower;
	private String friendName;

	private String messageContent;
	/** Epoch milliseconds. */
	private long messageTime;
	private long sendId;
	/** 1 = read. */
	private Integer isCheck;

	public int getUserId() {
		return userId;
	}

	public String getUserTel() {
		return userTel;
	}

	public void setUserTel(String userTel) {
		this.userTel = userTel;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserNicename() {
		return userNicename;
	}

	public String getUserImage() {
		return userImage;
	}

	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}

	public int getUserSex() {
		return userSex;
	}

	public void setUserSex(int userSex) {
		this.userSex = userSex;
	}

	public String getUserSign() {
		return userSign;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public int getUserIsCert() {
		return userIsCert;
	}

	public void setUserIsCert(int userIsCert) {
		this.userIsCert = userIsCert;
	}

	public int getUserLvl() {
		return userLvl;
	}

	public int getUserExp() {
		return userExp;
	}

	public int getUserPower() {
		return userPower;
	}

	public String getFriendName() {
		return friendName;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public long getMessageTime() {
		return messageTime;
	}

	public long getSendId() {
		return sendId;
	}

	/**
	 * This returns null rather than 0 when the JSON had no isCheck key, because the field is a
	 * boxed Integer; unboxing it without a null check throws NullPointerException.
	 */
	public Integer getIsCheck() {
		return isCheck;
	}
}
