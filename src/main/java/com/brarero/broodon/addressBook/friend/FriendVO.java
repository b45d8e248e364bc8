/*
 * Describes one friend row: ids, group membership, the owner's remark and the friend's profile
 * fields. It is Serializable, so a screen can pass it whole in an Intent. Its setters cover only
 * what a caller changes locally: group, remark, name, phone and friend id.
 */
package com.brarero.broodon.addressBook.friend;

import java.io.Serializable;

/**
 * A friend of the logged-in user as the server sends it (Gson maps the field names). fId is the
 * friendship row id, friendId the friend's user id, userId the owner; friendContent is the remark.
 */
public class FriendVO implements Serializable {

	/**
	 * An explicit serialVersionUID keeps serialized instances compatible across builds that leave
	 * the fields unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private Integer fId;
	/**
	 * friendId and groupId are primitives and read as 0 when missing from the JSON, while the
	 * Integer fields read as null.
	 */
	private int friendId;
	private Integer userId;
	private int groupId;
	private String groupName;
	private String friendContent;
	private String userName;
	private String userNicename;
	private String userTel;
	private String userImage;
	private String userSign;
	/**
	 * Boxed, so callers such as ImageUtil.setDefaultErrorImage receive null when the server omits
	 * it.
	 */
	private Integer userSex;

	public Integer getfId() {
		return fId;
	}

	public int getFriendId() {
		return friendId;
	}

	public void setFriendId(int friendId) {
		this.friendId = friendId;
	}

	public Integer getUserId() {
		return userId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getFriendContent() {
		return friendContent;
	}

	public void setFriendContent(String friendContent) {
		this.friendContent = friendContent;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserNicename() {
		return userNicename;
	}

	public String getUserTel() {
		return userTel;
	}

	public void setUserTel(String userTel) {
		this.userTel = userTel;
	}

	public String getUserImage() {
		return userImage;
	}

	public String getUserSign() {
		return userSign;
	}

	public Integer getUserSex() {
		return userSex;
	}
}
