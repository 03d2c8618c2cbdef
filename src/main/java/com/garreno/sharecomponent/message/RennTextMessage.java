/*
 * Holds a text share message: title, body text and an optional link, set with chained setters that
 * return this. Unset fields read as null.
 */
package com.garreno.sharecomponent.message;

/*
 * 分享文字的消息结构。这个分享消息可以分享文字、连接等。
 */
public class RennTextMessage extends RennMessage {
	private String title;
	private String text;
	private String url;

	public String getText() {
		return text;
	}

	public RennTextMessage setText(String text) {
		this.text = text;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public RennTextMessage setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public RennTextMessage setTitle(String title) {
		this.title = title;
		return this;
	}


}
