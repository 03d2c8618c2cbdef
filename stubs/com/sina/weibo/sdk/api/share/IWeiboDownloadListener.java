package com.sina.weibo.sdk.api.share;

/** Stand-in for the Weibo share SDK's "client not installed" listener. */
public interface IWeiboDownloadListener {
	void onCancel();
}
