package com.tencent.mm.sdk.openapi;

/** Stand-in for the WeChat SDK's API (see WXAPIFactory). */
public interface IWXAPI {
	/**
	 * The SDK's IWXAPI has more calls, such as isWXAppInstalled.
	 */
	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
