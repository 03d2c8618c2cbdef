/*
 * Holds one suggestion with its time, content, suggestion ID, doctor name and an int id, exposed
 * through getters. imageUrl and subUserID are read only by toString, and the icon Bitmap can be
 * set but not read back.
 */
package com.landavia.mobile.user.models;

import android.graphics.Bitmap;

public class SuggsetModel {

	private String time;
	private String content;
	private String suggestId; // 建议ID
	private String imageUrl;
	private String doctorName;
	
	private Bitmap icon;// 图片
	private int id;
	private String subUserID;
	
	public String getTime() {
		return time;
	}
	public String getContent() {
		return content;
	}
	public String getSuggestId() {
		return suggestId;
	}
	public String getDoctorName() {
		return doctorName;
	}
	
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	@Override
	public String toString() {
		return "SuggsetModel [time=" + time + ", content=" + content
				+ ", suggestId=" + suggestId + ", imageUrl=" + imageUrl
				+ ", doctorName=" + doctorName + ", icon=" + icon + ", id="
				+ id + ", subUserID=" + subUserID + "]";
	}
	
	
}
