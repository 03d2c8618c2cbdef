package com.sina.weibo.sdk.api.share;

/** Stand-in for the Weibo share SDK's request base: the transaction tag its answer carries back. */
public abstract class BaseRequest {
	public String transaction;
}
