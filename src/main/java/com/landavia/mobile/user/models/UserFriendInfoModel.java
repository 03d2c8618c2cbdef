/*
 * Carries a message and an int type code for a care-friend step; each predicate tests type against
 * one code, 1, 2 or 3, so any other value makes all three false.
 */
package com.landavia.mobile.user.models;

import java.io.Serializable;

/**
 *  当关爱好友的时候填入信息，
 */

public class UserFriendInfoModel implements Serializable {
	// 1 有其他用户绑定过这个设备。2添加关爱新好友 3重新配对
	private int type;
	// 消息
	private String info;

	public void setType(int type) {
		this.type = type;
	}

	// 判断是否曾经被绑定过
	public boolean hasUserBingDevice() {
		return type == 1;
	}

	public boolean isAddCareFriend() {
		return type == 2;
	}

	public boolean isBingdeviceAgain() {
		return type == 3;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

}
