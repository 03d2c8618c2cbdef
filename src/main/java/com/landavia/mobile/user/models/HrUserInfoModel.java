/*
 * Holds a user's health profile as strings: gender, birthday, blood type in two fields, body
 * measurements, hearing, sight, physique, a mobile for messages and a real name. Only realName,
 * gender, birthday, height, weight and waistline can be read back; the others are set-only through
 * this class.
 */
package com.landavia.mobile.user.models;

public class HrUserInfoModel {
	private String gender;
	/**
	 * blood_type_id and booldType are separate fields with separate setters, so setting one leaves
	 * the other unchanged.
	 */
	private String blood_type_id;
	private String birthday;
	private String booldType;
	/**
	 * Measurements are kept as raw strings, so this class applies no units and no numeric checks.
	 */
	private String waistline;
	private String weight;
	private String height;
	private String hearing;
	private String sight;
	private String hip;
	private String physique;
	private String messageReceiveMobile;
	private String realName;
	
	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}
	public void setMessageReceiveMobile(String messageReceiveMobile) {
		this.messageReceiveMobile = messageReceiveMobile;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public void setBlood_type_id(String blood_type_id) {
		this.blood_type_id = blood_type_id;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public void setBooldType(String booldType) {
		this.booldType = booldType;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public String getWeight() {
		return weight;
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
	public String getWaistline() {
		return waistline;
	}
	public void setWaistline(String waistline) {
		this.waistline = waistline;
	}
	public void setHip(String hip) {
		this.hip = hip;
	}
	public void setPhysique(String physique) {
		this.physique = physique;
	}
	public void setSight(String sight) {
		this.sight = sight;
	}
	public void setHearing(String hearing) {
		this.hearing = hearing;
	}
	
	
	
	
}
