/*
 * Holds one friend request; every field is read-only except enable, the only state a caller can
 * change on an instance.
 */
package com.brarero.broodon;

/**
 * A friend request as the server sends it (Gson maps the field names). userId is the requester,
 * targetUserId the requested user; enable is 0 while pending and 1 once added.
 */
public class FriendNewVO {

	/**
	 * Boxed Long, so it reads as null when the server omits it.
	 */
	private Long userId;
	private String userName;
	private String userImage;
	private Long targetUserId;
	private String targetUserName;
	private String targetUserImage;
	private String content;
	/**
	 * Primitive int, so a request whose JSON lacks the field reads as 0, the pending state.
	 */
	private int enable;

	public Long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserImage() {
		return userImage;
	}

	public Long getTargetUserId() {
		return targetUserId;
	}

	public String getTargetUserName() {
		return targetUserName;
	}

	public String getTargetUserImage() {
		return targetUserImage;
	}

	public String getContent() {
		return content;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}
}
