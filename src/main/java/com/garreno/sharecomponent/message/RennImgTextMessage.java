/*
 * Holds an image-and-text share message: a title, a description, a thumbnail bitmap and a link
 * URL. Each setter returns this so calls can chain, and each getter returns null until its setter
 * has run.
 */
package com.garreno.sharecomponent.message;

import android.graphics.Bitmap;

/*
 * 图文的消息结构。
 */
public class RennImgTextMessage extends RennMessage {

	private String title;
	private String description;
	private Bitmap thumbData;
	private String url;

	public Bitmap getThumbData() {
		return thumbData;
	}

	public RennImgTextMessage setThumbData(Bitmap thumbdata) {
		this.thumbData = thumbdata;
		return this;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The parameter is named imageUrl, but the value is the same url field that getUrl returns.
	 */
	public RennImgTextMessage setUrl(String imageUrl) {
		this.url = imageUrl;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public RennImgTextMessage setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public RennImgTextMessage setDescription(String description) {
		this.description = description;
		return this;
	}


}
