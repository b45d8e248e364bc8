/*
 * A Gson-filled profile holder. Only the real-name pair has setters, so those are the only two
 * fields code can change after deserialization.
 */
package com.brarero.broodon.login;

import java.io.Serializable;

/**
 * A user's extended profile and privacy settings (Gson: field names are the JSON keys).
 * The flags are 0/1 and may be null.
 */
public class UserExtendsVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Integer rather than int, so a missing key stays null instead of reading as 0; check
	 * for null before unboxing or comparing.
	 */
	private Integer userExtHideSelf;
	private Integer userExtStrangerMsg;
	private Integer userExtFriendData;
	private Integer userExtStrangerData;
	/** 1 lunar, 0 solar. */
	private Integer userExtBirthdayType;
	/** "yyyy-MM-dd". */
	private String userExtBirthday;
	/**
	 * Stored apart from userExtBirthday; nothing here keeps either one in step with
	 * userExtBirthdayType.
	 */
	private String userExtLunarBirthday;
	private String userExtRealName;
	private String userExtRealIdCard;

	public Integer getUserExtHideSelf() {
		return userExtHideSelf;
	}

	public Integer getUserExtStrangerMsg() {
		return userExtStrangerMsg;
	}

	public Integer getUserExtFriendData() {
		return userExtFriendData;
	}

	public Integer getUserExtStrangerData() {
		return userExtStrangerData;
	}

	public Integer getUserExtBirthdayType() {
		return userExtBirthdayType;
	}

	public String getUserExtBirthday() {
		return userExtBirthday;
	}

	public String getUserExtLunarBirthday() {
		return userExtLunarBirthday;
	}

	public String getUserExtRealName() {
		return userExtRealName;
	}

	public void setUserExtRealName(String userExtRealName) {
		this.userExtRealName = userExtRealName;
	}

	public String getUserExtRealIdCard() {
		return userExtRealIdCard;
	}

	public void setUserExtRealIdCard(String userExtRealIdCard) {
		this.userExtRealIdCard = userExtRealIdCard;
	}
}
