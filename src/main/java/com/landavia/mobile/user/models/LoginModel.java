/*
 * Holds the result of a login: the user's id and the token issued with it, both strings.
 */
package com.landavia.mobile.user.models;

public class LoginModel {
	private String userID;
	private String token;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
