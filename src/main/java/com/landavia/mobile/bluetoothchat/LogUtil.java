/*
 * Passes the tag and the message to Log.i unchanged.
 */
package com.landavia.mobile.bluetoothchat;

import android.util.Log;

/** Info log of the Bluetooth threads. */
public class LogUtil {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
