package com.landavia.lib.android.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Adds a callback that also carries the target ImageView, alongside the inherited one.
 */
public interface ImageViewLoaderListener extends ImageLoaderListener {
	/** 
	 * 下载图片到Imageview接口
	 * @param requestId
	 * @param bitmap
	 * @param imageView
	 * @param bitmapUrl
	 */
	void onImageLoadComplete(int requestId, Bitmap bitmap, ImageView imageView, String bitmapUrl);
}
