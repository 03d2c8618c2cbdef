package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

/** Stand-in for the WeChat SDK's message: plain fields, kept as given. */
public class WXMediaMessage {
	public final IMediaObject mediaObject;
	public String title, description;
	public Bitmap thumb;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/**
	 * Kept raw; SDK compresses into thumbData.
	 */
	public void setThumbImage(Bitmap bitmap) {
		thumb = bitmap;
	}
}
