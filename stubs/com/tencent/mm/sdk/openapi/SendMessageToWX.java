package com.tencent.mm.sdk.openapi;

/** Stand-in for the WeChat SDK's send request: to a chat (session) or to moments (timeline). */
public class SendMessageToWX {
	public static class Req {
		public static final int WXSceneSession = 0, WXSceneTimeline = 1;
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
