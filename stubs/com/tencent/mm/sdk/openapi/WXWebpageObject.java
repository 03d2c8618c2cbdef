package com.tencent.mm.sdk.openapi;

/** Stand-in for the WeChat SDK's webpage object. */
public class WXWebpageObject implements IMediaObject {
	public String webpageUrl;
}
