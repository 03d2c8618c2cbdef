package com.gartavik.audiostream;

import android.util.Log;

public class Utility {

	public static native void judeFrame(short[] psrc, int n, FrameState fs);

	public static final native short[] difman2pcm(byte[] difnumbers);

	public static final native byte[] intToTwoBytes(int i);

	public static final native byte crc_8(byte[] arr_binary, int len);

	static {
		// Runs when the class is first used. If the library is missing, all the native methods
		// above fail with UnsatisfiedLinkError.
		System.loadLibrary("AudioStream");
	}

	/**
	 * Convert a string of 8 binary digits (MSB first) to a LSB first string.
	 * 
	 * @param hs
	 *            String of binary digits, MSB first.
	 * @return String of binary digits, LSB first.
	 */
	public static String byteStrMSBtoLSB(String hs) {
		StringBuffer sb = new StringBuffer();
		for (int i = 7; i >= 0; i--)
			sb.append(hs.charAt(i));

		return sb.toString();
	}

	/**
	 * Convert a string of 8 binary digits (LSB first) to a MSB first string.
	 * 
	 * @param hs
	 *            String of binary digits, LSB first.
	 * @return String of binary digits, MSB first.
	 */
	public static String byteStrLSBtoMSB(String hs) {
		StringBuffer sb = new StringBuffer();
		for (int i = 7; i >= 0; i--)
			sb.append(hs.charAt(i));
		return sb.toString();
	}

	// 每8位为一组反转位序，长度不是8的倍数时返回空串
	public static final String StrLSBtoMSB(String hs) {
		final StringBuffer sb = new StringBuffer();
		final int len = hs.length();
		if (len % 8 == 0) {
			String stmp = null;
			for (int i = 0; i < len; i += 8) {
				stmp = byteStrLSBtoMSB(hs.substring(i, i + 8));
				sb.append(stmp);
			}
			return sb.toString();
		} else
			return "";
	}

	/**
	 * Convert a binary string to a byte array. Each byte is given LSB first.
	 * 
	 * @param hs
	 *            String of '1's and '0's to convert to byte array.
	 * @return Byte array. LSB of each byte comes first in bitstream.
	 */
	public static final byte[] bin2byte(String hs) {
		int i, j;
		final int len = hs.length();

		// If the length is not a multiple of 8, a zero-filled array of len/8 bytes is returned.
		byte[] bt = new byte[len / 8];

		if (len % 8 == 0) {
			j = 0;
			for (i = 0; i < len; i += 8) {
				String stmp = byteStrLSBtoMSB(hs.substring(i, i + 8));
				Integer itmp = Integer.valueOf(stmp, 2);
				// Values 128 to 255 wrap to negative bytes, so "11111111" becomes -1.
				bt[j] = itmp.byteValue();
				j++;
			}
		}
		return bt;
	}

	public static final String byte2bin(byte[] b) {
		final StringBuffer hs = new StringBuffer();
		String stmp = null;
		final int len = b.length;
		for (int n = 0; n < len; n++) {
			stmp = Integer.toBinaryString(b[n] & 0xFF);
			while (stmp.length() < 8)
				stmp = "0" + stmp;
			// Padded to 8 digits and then reversed, so 0x05 gives "00000101" and then "10100000".
			hs.append(byteStrMSBtoLSB(stmp));
		}
		Log.d("UtiliUtility.byte2bin ty", hs.toString());
		return hs.toString();
	}
	
	public static final String short2String(short[] b) {
		final StringBuffer hs = new StringBuffer();
		String stmp = null;
		final int len = b.length;
		for (int n = 0; n < len; n++) {
			// For negatives, 65536-b wrapped to 16 bits is the absolute value, so -5 gives "-5".
			// Every value is followed by a comma.
			if(b[n] >= 0 && b[n] <= 32767)
			stmp = Integer.toString((b[n]) & 0xFFFF);
			else
			stmp = "-"+Integer.toString((65536-b[n]) & 0xFFFF);
			hs.append(stmp);
			hs.append(",");
		}
		return hs.toString();
	}

}
