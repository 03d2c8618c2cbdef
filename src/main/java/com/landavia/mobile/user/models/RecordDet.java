/*
 * Detail of one record: its text and a list of picture references, stored by reference and null
 * until set.
 */
package com.landavia.mobile.user.models;

import java.util.List;

public class RecordDet {
	private String content;
	private List<String> pics;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<String> getPics() {
		return pics;
	}

	public void setPics(List<String> pics) {
		this.pics = pics;
	}
}
