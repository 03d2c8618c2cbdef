/*
 * Holds the application ID in a public static field that any code can read or reassign.
 */
package com.landavia.mobile.user.wxapi;

public class AppConstants {
	
	/** 申请的appid*/
	public static String APP_ID = "YOUR_APP_ID";
	
}
