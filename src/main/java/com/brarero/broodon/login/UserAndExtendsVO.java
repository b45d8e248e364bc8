/*
 * Holds the two parts of the signed-in user that Gson builds from the login reply's value and that
 * UserUtil stores. userExtends has only a getter, so it is set only through deserialization.
 */
package com.brarero.broodon.login;

import java.io.Serializable;

/**
 * The signed-in user as login and /u/getUser return it: the user and the extended profile.
 */
public class UserAndExtendsVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private UserVO users;
	private UserExtendsVO userExtends;

	public UserVO getUsers() {
		return users;
	}

	public void setUsers(UserVO users) {
		this.users = users;
	}

	public UserExtendsVO getUserExtends() {
		return userExtends;
	}
}
