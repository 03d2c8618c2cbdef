/*
 * Small helpers: a network check, conversions of timestamps in seconds using the default time
 * zone, relative time text, and unit conversion to pixels.
 */
package com.landavia.lib.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilsMethod {

	// 是否有可用的网络连接
	public static boolean checkNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// 时间戳(秒)按格式转为时间文本
	public static String TimeStamp2Date(String timestampString, String formats) {
		// Seconds are multiplied by 1000 to get milliseconds. A non-numeric string throws
		// NumberFormatException.
		return new SimpleDateFormat(formats).format(new Date(Long.parseLong(timestampString) * 1000));
	}

	// 时间戳(秒)转为 yyyy-MM-dd HH:mm
	public static String TimeStamp2Date(String timestampString) {
		return TimeStamp2Date(timestampString, "yyyy-MM-dd HH:mm");
	}

	// yyyy-MM-dd 转为时间戳(秒),无法解析时为0
	public static long DateToTimeStamp(String date) {
		try {
			// The result is midnight of that day in the default time zone.
			return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime() / 1000;
		} catch (ParseException e) {
			return 0;
		}
	}

	// 时间戳(秒)距今多久,如 "5分钟"、"3小时"、"2天"
	public static String getShortTime(int time) {
		// Seconds since time; for example, a difference of 7200 gives 2小时.
		long diff = System.currentTimeMillis() / 1000 - time;
		if (diff < 60) {
			// Anything under a minute, including a time in the future, shows at least 1秒.
			return Math.max(diff, 1) + "秒";
		} else if (diff < 3600) {
			return diff / 60 + "分钟";
		} else if (diff < 86400) {
			return diff / 3600 + "小时";
		} else if (diff < 86400L * 30) {
			return diff / 86400 + "天";
		} else if (diff < 86400L * 365) {
			// A month counts as 30 days and a year as 365; for example, 40 days gives 1个月.
			return diff / (86400L * 30) + "个月";
		}
		return diff / (86400L * 365) + "年";
	}

	// 按单位换算为像素
	public static float getRawSize(Context context, int unit, float size) {
		// For example, 16 dp at density 2 gives 32 pixels.
		return TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics());
	}
}
