/*
 * A plain bean with a no-argument constructor: every field starts null and is filled through
 * setters. AddressListAdapter shows the default avatar when userImage is null or empty.
 */
package com.brarero.broodon.talk.addresslist;

/**
 * One row of the address list search results: name, avatar path and telephone.
 */
public class SearchVO {
	private String userName;
	private String userImage;
	private String telephone;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserImage() {
		return userImage;
	}

	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
}
