/*
 * Profile record for a sub user, all Serializable. It holds the ID, nickname, avatar, relation,
 * gender, mobile, device serial numbers, sync time, birthday, body measurements, bind level, read
 * flag and membership levels. Most accessors store values unchanged, but a few setters normalise
 * their input. setBirthday converts a timestamp string to a yyyy-MM-dd date. The height, weight
 * and waistline setters turn "0" into an empty string. setHasSee also accepts a string flag.
 */
package com.landavia.mobile.user.models;

import com.landavia.lib.android.utils.UtilsMethod;

import java.io.Serializable;

public class SubUserModel implements Serializable {
	private String subUserID; // 用户ID
	private String subUserName; // 用户昵称
	private String subUserAvatar; // 用户头像
	private String relationName; // 关系名称
	private String gender; // 用户性别
	private String mobile; // 用户手机号码
	private String deviceSN; // 设备序列号(上次同步的设备)
	private String hasBindDevice; // 是否已经绑定设备(或未来能够绑定设备)
	private String updateTime; // 上次同步时间
	private String birthday; // 生日 yyyy-MM-dd
	private String height; // 身高 cm
	private String weight; // 体重 Kg
	private String waistline; // 腰围 cm
	private int bindDeviceLevel; // 直属附属下的亲友状态字 1.直属附属 2.附属下的成员邀请 3.附属下的自由成员（主附属或附属上传的自由成员）
	private boolean hasSee;// 是否已读（0 没读 1读了）多者共享
	private String friendMobile;// 朋友圈手机号
	private String userLevel; // 1 普通会员 2 VIP会员
	private String userVipLevel;//会员等级
	private String deviceSN_last;

	
	
	
	/**
	 * deviceSN_last has its own getter and setter, separate from deviceSN; nothing here copies one
	 * into the other.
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
	public String getFriendMobile() {
		return friendMobile;
	}

	public void setFriendMobile(String friendMobile) {
		this.friendMobile = friendMobile;
	}

	public String getBirthday() {
		return birthday;
	}

	// 时间戳转为 yyyy-MM-dd，空值或非正数时保持原值
	public void setBirthday(String birthday) {
		// A non-empty value must parse as a long, or NumberFormatException is thrown. A value of 0
		// or below, like an empty one, leaves the previous birthday in place, so a new instance
		// keeps null.
		if (!birthday.equals("") && Long.parseLong(birthday) > 0) {
			this.birthday = UtilsMethod.TimeStamp2Date(birthday,
					"yyyy-MM-dd");
		}
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		// Only the exact string "0" is cleared: "0" becomes "", while "170" or "0.0" are stored as
		// given. Weight and waistline follow the same rule.
		if(height.equals("0")){
			this.height = "";
		}else {
			
			this.height = height;
		}
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		if(weight.equals("0")){
			this.weight = "";
		}else {
			
			this.weight = weight;
		}
	}

	public String getWaistline() {
		return waistline;
	}

	public void setWaistline(String waistline) {
		if(waistline.equals("0")){
			this.waistline = "";
		}else {
			
			this.waistline = waistline;
		}
	}

	public String getSubUserID() {
		return subUserID;
	}

	public void setSubUserID(String subUserID) {
		this.subUserID = subUserID;
	}

	public String getSubUserName() {
		return subUserName;
	}

	public void setSubUserName(String subUserName) {
		this.subUserName = subUserName;
	}

	public String getRelationName() {
		return relationName;
	}

	public void setRelationName(String relationName) {
		this.relationName = relationName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getDeviceSN() {
		return deviceSN;
	}

	public void setDeviceSN(String deviceSN) {
		this.deviceSN = deviceSN;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getSubUserAvatar() {
		return subUserAvatar;
	}

	public void setSubUserAvatar(String subUserAvatar) {
		this.subUserAvatar = subUserAvatar;
	}

	public String getHasBindDevice() {
		return hasBindDevice;
	}

	public void setHasBindDevice(String hasBindDevice) {
		this.hasBindDevice = hasBindDevice;
	}

	public int getBindDeviceLevel() {
		return bindDeviceLevel;
	}

	public void setBindDeviceLevel(int bindDeviceLevel) {
		this.bindDeviceLevel = bindDeviceLevel;
	}

	public boolean isDeviceI() {
		// True only for bindDeviceLevel 1; levels 2 and 3 and the default 0 all give false.
		if (bindDeviceLevel == 1) {
			return true;
		}
		return false;
	}

	public boolean isHasSee() {
		return hasSee;
	}

	public void setHasSee(boolean hasSee) {
		this.hasSee = hasSee;
	}

	
	
	
	public void setHasSee(String hasSee) {

		// Only the exact string "1" counts as read: "0", "true" or null all store false. Putting
		// the constant first keeps a null argument from throwing.
		if ("1".equals(hasSee)) {
			setHasSee(true);
		} else {
			setHasSee(false);
		}
	}
	
	
	public String getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(String userLevel) {
		this.userLevel = userLevel;
	}

	@Override
	public String toString() {
		// deviceSN_last is not included in this text.
		return "SubUserModel [subUserID=" + subUserID + ", subUserName="
				+ subUserName + ", subUserAvatar=" + subUserAvatar
				+ ", relationName=" + relationName + ", gender=" + gender
				+ ", mobile=" + mobile + ", deviceSN=" + deviceSN
				+ ", hasBindDevice=" + hasBindDevice + ", updateTime="
				+ updateTime + ", birthday=" + birthday + ", height=" + height
				+ ", weight=" + weight + ", waistline=" + waistline
				+ ", bindDeviceLevel=" + bindDeviceLevel + ", hasSee="
				+ hasSee + ", friendMobile=" + friendMobile + ", userLevel="
				+ userLevel + ", userVipLevel=" + userVipLevel + "]";
	}


}
