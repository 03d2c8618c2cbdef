/*
 * Wraps an LruCache that is sized in bytes. A null URL or bitmap is ignored on put, and a null URL
 * gives null on get.
 */
package com.landavia.lib.android.network;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by url in memory, at most an eighth of the app's memory class, least recently used
 * dropped first.
 */
public class ImageMemoryCache {
	private final LruCache<String, Bitmap> mCache;

	public ImageMemoryCache(Context context) {
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The limit is in bytes and the memory class is in MB; for example, a class of 64 gives 8
		// MB of bitmaps.
		mCache = new LruCache<String, Bitmap>(1024 * 1024 * memClass / 8) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Each entry weighs its pixel bytes, so the limit counts bytes rather than
				// bitmaps; for example, a 100x100 ARGB_8888 bitmap weighs 40000.
				return value.getByteCount();
			}
		};
	}

	public Bitmap getBitmap(String url) {
		return url == null ? null : mCache.get(url);
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			mCache.put(url, bitmap);
		}
	}
}
