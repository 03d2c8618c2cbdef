package com.sina.weibo.sdk.api;

/** Stand-in for the Weibo share SDK's single message (one webpage card). */
public class WeiboMessage {
	public WebpageObject mediaObject;
}
