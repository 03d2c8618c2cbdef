/*
 * Carries one blood-test result: its id, content text, update time and whether it has been seen.
 */
package com.landavia.mobile.user.models;

public class BloodDetectionModel {
	private String id;
	private String content;
	private String updateTime;
	private boolean hasSee;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public boolean isHasSee() {
		return hasSee;
	}

	// 只有 "1" 表示已读
	public void setHasSee(String hasSee) {
		// Using "1".equals keeps a null argument from throwing; the getter returns a boolean
		// although the setter takes the server's string.
		this.hasSee = "1".equals(hasSee);
	}
}
