package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/** Stand-in for the Weibo share SDK's image object: plain fields, kept as given. */
public class ImageObject {
	public String title, description;
	public Bitmap image;

	public void setImageObject(Bitmap bitmap) {
		// Keeps the bitmap; the SDK's version compresses it to bytes.
		image = bitmap;
	}
}
