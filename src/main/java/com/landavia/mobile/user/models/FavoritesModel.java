/*
 * Holds one favorite: the link it points to plus a user name and avatar, all plain strings that
 * stay null until their setters run.
 */
package com.landavia.mobile.user.models;

public class FavoritesModel {
	private String url;
	private String userName;
	private String userAvatar;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}
}
