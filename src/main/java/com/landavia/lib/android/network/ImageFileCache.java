/*
 * Stores each bitmap as a PNG file named by the MD5 hex of its URL, so every URL maps to a fixed
 * 32-character name in the image_cache folder. A miss returns null, and the folder is made on the
 * first save.
 */
package com.landavia.lib.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.landavia.lib.android.utils.MD5Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps by url on disk, in the app's cache directory, one PNG file named by the url's MD5.
 */
public class ImageFileCache {
	private final File mDir;

	public ImageFileCache(Context context) {
		mDir = new File(context.getCacheDir(), "image_cache");
	}

	public Bitmap getBitmap(String url) {
		File file = new File(mDir, MD5Utility.encrypt(url));
		// A missing file gives null. decodeFile also returns null for a file it cannot decode.
		return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void saveBitmap(String url, Bitmap bitmap) {
		// The folder is made on the first save; if it cannot be made, the bitmap is not stored.
		if (!mDir.isDirectory() && !mDir.mkdirs()) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(mDir, MD5Utility.encrypt(url)));
			// PNG is lossless, so the quality value of 100 has no effect for this format.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
