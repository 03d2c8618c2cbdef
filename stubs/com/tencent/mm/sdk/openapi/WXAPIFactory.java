package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the WeChat SDK: no client, no sign-in; each request sent is kept in {@link #sent}. */
public class WXAPIFactory {
	public static final List<SendMessageToWX.Req> sent = new CopyOnWriteArrayList<SendMessageToWX.Req>();

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			// Never fails; the SDK validates it and opens WeChat.
			public boolean sendReq(SendMessageToWX.Req req) {
				return sent.add(req);
			}
		};
	}
}
