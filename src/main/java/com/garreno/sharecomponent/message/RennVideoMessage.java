/*
 * Holds a video share message: a title, a description and a video URL, set with chained setters
 * that return this. thumbData has only a getter, so it always reads null.
 */
package com.garreno.sharecomponent.message;

import android.graphics.Bitmap;

/*
 * 分享视频的消息结构。
 */
public class RennVideoMessage extends RennMessage {

	private String title;
	private String description;
	private Bitmap thumbData;// 缩略图
	private String url;// 视频路径

	public Bitmap getThumbData() {
		return thumbData;
	}

	public String getUrl() {
		return url;
	}

	public RennVideoMessage setUrl(String videoUrl) {
		this.url = videoUrl;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public RennVideoMessage setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public RennVideoMessage setDescription(String description) {
		this.description = description;
		return this;
	}

	
}
