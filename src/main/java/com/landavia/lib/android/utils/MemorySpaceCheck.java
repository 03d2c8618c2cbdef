/*
 * Reports usable bytes for a given folder, for external storage and for the data partition.
 */
package com.landavia.lib.android.utils;

import android.os.Environment;

import java.io.File;

/**
 * Free space in bytes. A place needs more than 3 MB to keep media files.
 */
public class MemorySpaceCheck {
	/**
	 * 3 MB is 3145728 bytes, and checkMemory needs strictly more than that.
	 */
	private static final long MIN_SPACE = 3 * 1024 * 1024;

	// 目录所在空间是否足够
	public static boolean checkMemory(File dir) {
		return dir.getUsableSpace() > MIN_SPACE;
	}

	// SD卡可用空间
	public static long getSDAvailableSize() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	// 手机内部可用空间
	public static long getSystemAvailableSize() {
		return Environment.getDataDirectory().getUsableSpace();
	}
}
