/*
 * Exposes a name, friend ID and state string through getters only; nothing here assigns them.
 */
package com.landavia.mobile.user.models;

public class NotAddFriendModel {
	private String name;
	private String friendId;
	private String state;
	public String getState() {
		return state;
	}
	public String getName() {
		return name;
	}
	public String getFriendId() {
		return friendId;
	}
	
	
}
