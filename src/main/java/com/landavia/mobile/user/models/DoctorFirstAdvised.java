/*
 * Read-only view of the newest doctor suggestion; there are no setters or constructor, so the
 * fields are set only by reflective filling.
 */
package com.landavia.mobile.user.models;

/**
 * The newest doctor suggestion, filled by Gson. type: "0" text, "1" picture, "2" voice, "3" article.
 */
public class DoctorFirstAdvised {
	private String time;
	private String doctorName;
	private String type;
	private String content;

	public String getTime() {
		return time;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
