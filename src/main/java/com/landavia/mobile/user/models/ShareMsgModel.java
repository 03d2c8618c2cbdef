/*
 * Content for one share action: message text, title, image reference and link, all plain strings
 * stored as given; nothing here checks that the link or image is well formed.
 */
package com.landavia.mobile.user.models;

public class ShareMsgModel {
	private String content;
	private String title;
	private String img;
	private String url;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
