package com.landavia.lib.android.network;

import android.graphics.Bitmap;

/**
 * Receives the request id, the decoded bitmap and the URL it came from.
 */
public interface ImageLoaderListener {
	/** 
	 * 下载图片接口
	 * @param requestId
	 * @param bitmap
	 * @param bitmapUrl
	 */
	void onImageLoadComplete(int requestId, Bitmap bitmap, String bitmapUrl);
}
