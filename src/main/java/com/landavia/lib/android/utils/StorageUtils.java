/*
 * Picks the external cache folder when storage is mounted and the internal one otherwise, then
 * makes an images folder inside it.
 */
package com.landavia.lib.android.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

	// 应用自己的图片缓存目录,有SD卡时在SD卡上
	public static File getIndividualCacheDirectory(Context context) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		// getExternalCacheDir can return null even when storage is mounted, so the internal cache
		// is the fallback.
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		File dir = new File(cacheDir, "images");
		dir.mkdirs();
		return dir;
	}
}
