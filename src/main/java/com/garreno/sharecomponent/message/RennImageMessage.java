/*
 * Holds an image share message: a title and a remote image URL, set with setters that return this
 * so calls can chain. thumbData and imageLocalPath have only getters here, so they always read
 * null.
 */
package com.garreno.sharecomponent.message;

import android.graphics.Bitmap;

/*
 * 分享图片的消息结构。
 */
public class RennImageMessage extends RennMessage {
	private String title;
	private String imageUrl;
	private String imageLocalPath;
	private Bitmap thumbData;// 说明图片缩略图

	public Bitmap getThumbData() {
		return thumbData;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public RennImageMessage setImageUrl(String url) {
		this.imageUrl = url;
		return this;
	}

	public String getImageLocalPath() {
		return imageLocalPath;
	}

	public String getTitle() {
		return title;
	}

	public RennImageMessage setTitle(String title) {
		this.title = title;
		return this;
	}


}
