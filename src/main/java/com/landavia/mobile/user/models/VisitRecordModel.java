/*
 * One visit record: its text and time, both strings returned exactly as they were set.
 */
package com.landavia.mobile.user.models;

public class VisitRecordModel {
	private String content;
	private String time;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
