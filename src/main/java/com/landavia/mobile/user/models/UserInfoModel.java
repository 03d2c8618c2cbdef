/*
 * Plain profile data holder with getters and setters. User.createSubUser copies its name, big
 * avatar, levels, binding flag and both device serial numbers into a SubUserModel, and
 * User.getString writes most of its fields into a JSON-shaped string. Only defaults and toString
 * add any behaviour.
 */
package com.landavia.mobile.user.models;

public class UserInfoModel {

	private String userName;
	private String gender;
	private String avatarSmall;
	private String avatarBig;
	private String balance;//账户余额
	private String mobile;
	private String address;//地址
	private String registerDate;
	private String deviceSN;
	private String deviceSN_last;
	/**
	 * A primitive, so it is false until set; createSubUser turns it into "1" or "0".
	 */
	private boolean hasBindDevice;//设备是否绑定
	/**
	 * The int is 0 until set, and it is passed as an int straight into SubUserModel.
	 */
	private int bindDeviceLevel;
	private String userLevel;//用户等级
	private String messageReceiveMobile;
	private String canAddFriendMaxNum;//最大可添加好友数
	/**
	 * Starts at "2" and has no setter in this class; it is separate from User's static isdemo, and
	 * both appear in getString.
	 */
	private String isdemo = "2";//是否是模拟体验
	private String userVipLevel; //VIP等级

	/**
	 * Copied into SubUserModel by createSubUser, together with deviceSN.
	 */
	public String getDeviceSN_last() {
		return deviceSN_last;
	}

	public void setDeviceSN_last(String deviceSN_last) {
		this.deviceSN_last = deviceSN_last;
	}

	public String getUserVipLevel() {
		return userVipLevel;
	}
	
	public void setUserVipLevel(String userVipLevel) {
		this.userVipLevel = userVipLevel;
	}

	public String getMessageReceiveMobile() {
		return messageReceiveMobile;
	}
	public String getIsdemo() {
		return isdemo;
	}
	
	public void setMessageReceiveMobile(String messageReceiveMobile) {
		this.messageReceiveMobile = messageReceiveMobile;
	}

	public String getCanAddFriendMaxNum() {
		return canAddFriendMaxNum;
	}

	public void setCanAddFriendMaxNum(String canAddFriendMaxNum) {
		this.canAddFriendMaxNum = canAddFriendMaxNum;
	}

	public String getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(String userLevel) {
		this.userLevel = userLevel;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getAvatarSmall() {
		return avatarSmall;
	}

	public void setAvatarSmall(String avatarSmall) {
		this.avatarSmall = avatarSmall;
	}

	public String getAvatarBig() {
		return avatarBig;
	}

	public void setAvatarBig(String avatarBig) {
		this.avatarBig = avatarBig;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getRegisterDate() {
		return registerDate;
	}

	public void setRegisterDate(String registerDate) {
		this.registerDate = registerDate;
	}

	public boolean getHasBindDevice() {
		return hasBindDevice;
	}

	public void setHasBindDevice(boolean hasBindDevice) {
		this.hasBindDevice = hasBindDevice;
	}

	public String getDeviceSN() {
		return deviceSN;
	}

	public void setDeviceSN(String deviceSN) {
		this.deviceSN = deviceSN;
	}

	public int getBindDeviceLevel() {
		return bindDeviceLevel;
	}

	public void setBindDeviceLevel(int bindDeviceLevel) {
		this.bindDeviceLevel = bindDeviceLevel;
	}

	/**
	 * Lists every field, including both serial numbers that User.getString leaves out; unset
	 * strings print as null.
	 */
	@Override
	public String toString() {
		return "UserInfoModel [userName=" + userName + ", gender="
				+ gender + ", avatarSmall=" + avatarSmall + ", avatarBig="
				+ avatarBig + ", balance=" + balance + ", mobile=" + mobile
				+ ", address=" + address + ", registerDate=" + registerDate
				+ ", hasBindDevice=" + hasBindDevice+ ", bindDeviceLevel=" + bindDeviceLevel
				+ ", userLevel=" + userLevel+ ", messageReceiveMobile=" + messageReceiveMobile
				+ ", canAddFriendMaxNum=" + canAddFriendMaxNum+ ", isdemo=" + isdemo
				+ ", userVipLevel=" + userVipLevel+ ", deviceSN=" + deviceSN
				+ ", deviceSN_last=" + deviceSN_last + "]";
	}
	
	
	
	

}
