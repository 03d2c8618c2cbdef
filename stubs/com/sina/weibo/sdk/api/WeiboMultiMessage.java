package com.sina.weibo.sdk.api;

/** Stand-in for the Weibo share SDK's multi message (image plus webpage card). */
public class WeiboMultiMessage {
	public ImageObject imageObject;
	public WebpageObject mediaObject;
}
