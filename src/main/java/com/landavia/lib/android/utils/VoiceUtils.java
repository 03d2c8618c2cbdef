/*
 * Estimates a recording's length in milliseconds by walking the frame header bytes that follow the
 * first six bytes of a file, counting 20 ms for each frame.
 */
package com.landavia.lib.android.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class VoiceUtils {
	
	/**
	 * 获取AMR格式的音频录音时长，单位毫秒
	 */
	public static long getAmrDuration(File file) throws IOException {
		long duration = -1;
		int[] packedSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
		RandomAccessFile randomAccessFile = null;
		int frameCount = 0;//初始帧数
		try {
			randomAccessFile = new RandomAccessFile(file, "rw");
			long length = file.length();//文件的长度
			int pos = 6;//设置初始位置
			int packedPos = -1;
			byte[] datas = new byte[1];//初始数据值
			while(pos <= length) {
				randomAccessFile.seek(pos);
				if(randomAccessFile.read(datas, 0, 1) != 1) {
					// Reached when a read at pos returns no byte, for example when pos equals the
					// length; this size-based estimate is then added to the frame total below.
					duration = length > 0 ? ((length - 6) / 650) : 0;
					break;
				}
				// Bits 3 to 6 of the header byte index packedSize; for example, 0x3C gives index
				// 7, so pos moves 31 + 1 = 32 bytes to the next header.
				packedPos = (datas[0] >> 3) & 0x0F;
				pos += packedSize[packedPos] + 1;
				frameCount ++;
			}
			
		} finally {
			if(randomAccessFile != null) {
				randomAccessFile.close();
			}
		}
		// Duration starts at -1, so n frames give n * 20 - 1 when the loop ends by passing the
		// length.
		duration += frameCount * 20;
		
		return duration;
	}

}
