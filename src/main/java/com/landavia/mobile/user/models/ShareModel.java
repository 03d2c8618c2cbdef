/*
 * Holds one share entry: its id plus a user name and avatar, all plain strings stored exactly as
 * given and null until set.
 */
package com.landavia.mobile.user.models;

public class ShareModel {
	private String shareID;
	private String userName;
	private String userAvatar;

	public String getShareID() {
		return shareID;
	}

	public void setShareID(String shareID) {
		this.shareID = shareID;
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
