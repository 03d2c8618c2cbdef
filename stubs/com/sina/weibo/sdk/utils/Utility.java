package com.sina.weibo.sdk.utils;

import java.util.UUID;

/** Stand-in for the Weibo share SDK's utility: a fresh GUID. */
public class Utility {
	public static String generateGUID() {
		return UUID.randomUUID().toString();
	}
}
