/*
 * Holds an audio share message: a title, a description and an audio URL, set with chained setters
 * that return this. thumbData has only a getter, so it always reads null.
 */
package com.garreno.sharecomponent.message;

import android.graphics.Bitmap;

/*
 * 分享音乐的消息结构。
 */
public class RennVoiceMessage extends RennMessage {

	private String title;
	private String description;
	private Bitmap thumbData;
	private String url;// 音频链接路径

	public Bitmap getThumbData() {
		return thumbData;
	}

	public String getUrl() {
		return url;
	}

	public RennVoiceMessage setUrl(String musicUrl) {
		this.url = musicUrl;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public RennVoiceMessage setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public RennVoiceMessage setDescription(String description) {
		this.description = description;
		return this;
	}

	
}
