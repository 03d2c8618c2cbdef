package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/** Stand-in for the Weibo share SDK's webpage card: plain fields, kept as given. */
public class WebpageObject {
	public String identify, title, description, actionUrl, defaultText;
	public Bitmap thumbImage;

	public void setThumbImage(Bitmap bitmap) {
		// Keeps the bitmap; the SDK's version compresses it to bytes.
		thumbImage = bitmap;
	}
}
