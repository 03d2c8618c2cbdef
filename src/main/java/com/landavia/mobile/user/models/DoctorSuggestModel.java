/*
 * Holds one doctor suggestion entry with content, time, image URL and doctor details, all as
 * strings. Only suggestStatus has a setter, so the other fields are read-only through this class.
 */
package com.landavia.mobile.user.models;

public class DoctorSuggestModel {
	private String platform;
	private String type;
	private String content;
	private String time;
	private String imageUrl;
	private String doctorName;
	private String doctorId;
	private String work;
	private String suggestStatus;
	/**
	 * hasContent is a string, not a boolean, so callers compare its text rather than testing it
	 * directly.
	 */
	private String hasContent;
	public String getPlatform() {
		return platform;
	}
	public String getHasContent() {
		return hasContent;
	}
	public String getSuggestStatus() {
		return suggestStatus;
	}
	public void setSuggestStatus(String suggestStatus) {
		this.suggestStatus = suggestStatus;
	}
	public String getWork() {
		return work;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getDoctorName() {
		return doctorName;
	}
	public String getType() {
		return type;
	}
	public String getDoctorId() {
		return doctorId;
	}
	@Override
	public String toString() {
		// platform is left out of this text, so two entries that differ only in platform print the
		// same.
		return "DoctorSuggestModel [content=" + content + ", time=" + time + ", imageUrl=" + imageUrl + ", doctorName=" + doctorName + ", type=" + type + ", doctorId=" + doctorId + ", work=" + work + ", suggestStatus=" + suggestStatus + ", hasContent=" + hasContent + "]";
	}
	
}
