/*
 * Carries one friend group and its members between the server JSON, the address book list and
 * other screens. Being Serializable, it can go into an Intent bundle together with its FriendVO
 * members.
 */
package com.brarero.broodon.addressBook.friend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A friend group with its members. friendList starts as an empty list so callers can add to a
 * fresh instance.
 */
public class FriendGroupVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int groupId;
	private String groupName;
	private Integer groupUserid;
	/**
	 * There is no setter: callers add to the returned list, which is the object's own list.
	 */
	private List<FriendVO> friendList = new ArrayList<FriendVO>();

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

	public Integer getGroupUserid() {
		return groupUserid;
	}

	public void setGroupUserid(Integer groupUserid) {
		this.groupUserid = groupUserid;
	}

	public List<FriendVO> getFriendList() {
		return friendList;
	}
}
