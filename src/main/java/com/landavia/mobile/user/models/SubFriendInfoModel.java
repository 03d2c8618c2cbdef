/*
 * Holds four counts as strings for a friends summary, each with a plain getter and setter. Every
 * count starts as "0", so one read before its setter runs is "0" rather than null.
 */
package com.landavia.mobile.user.models;

public class SubFriendInfoModel {

	/**
	 * 数量
	 */
	private String glucoseNum = "0"; // 血糖数
	private String careFriendUpdateNum = "0"; // 我关注的人数更新数
	private String careMeNum = "0"; // 都关注我的人数
	private String whoCareMeNum = "0"; // 都关注我的人数更新数

	
	
	
	public String getWhoCareMeNum() {
		return whoCareMeNum;
	}

	public void setWhoCareMeNum(String whoCareMeNum) {
		this.whoCareMeNum = whoCareMeNum;
	}

	public String getGlucoseNum() {
		return glucoseNum;
	}

	public void setGlucoseNum(String glucoseNum) {
		this.glucoseNum = glucoseNum;
	}

	public String getCareFriendUpdateNum() {
		return careFriendUpdateNum;
	}

	public void setCareFriendUpdateNum(String careFriendUpdateNum) {
		this.careFriendUpdateNum = careFriendUpdateNum;
	}

	public String getCareMeNum() {
		return careMeNum;
	}

	public void setCareMeNum(String careMeNum) {
		this.careMeNum = careMeNum;
	}

}
