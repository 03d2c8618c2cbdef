/*
 * Packs a message into an intent for the Renren client and starts that client's activity. The
 * sender is kept in a static map under the message key, so the client's result broadcast can find
 * it again. The setters return this for chaining. Context, message and listener must be set before
 * a send method is called, because send uses them without checks.
 */
package com.garreno.sharecomponent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.garreno.sharecomponent.message.RennImgTextMessage;
import com.garreno.sharecomponent.message.RennMessage;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/*
 * 一条待发送的消息: 交给人人客户端,客户端以广播返回结果(见RennShareComponent),按messageKey找回这条消息
 */
public class RennSendMessage {
	public static final String ACTION_SEND = "android.intent.action.RENRENSENDMESSAGE";
	/**
	 * Pending sends by message key. An entry is put before the activity starts, and in the shown
	 * code it is removed only when starting fails.
	 */
	public static Map<String, RennSendMessage> messageMap = new HashMap<String, RennSendMessage>();

	private Context context;
	private RennShareComponent.SendMessageListener sendMessageListener;
	private String apiKey;
	private String appId;
	private RennMessage message;
	private MessageTarget messageType;

	public RennSendMessage(Context context) {
		this.context = context;
	}

	public RennSendMessage setSendMessageListener(RennShareComponent.SendMessageListener listener) {
		this.sendMessageListener = listener;
		return this;
	}

	public RennSendMessage setApiKey(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}

	public RennSendMessage setAppId(String appId) {
		this.appId = appId;
		return this;
	}

	public RennSendMessage setMessage(RennMessage message) {
		this.message = message;
		return this;
	}

	public RennSendMessage setMessageType(MessageTarget messageType) {
		this.messageType = messageType;
		return this;
	}

	public RennShareComponent.SendMessageListener getSendMessageListener() {
		return sendMessageListener;
	}

	public RennMessage getMessage() {
		return message;
	}

	public void sendMessageToTalk() {
		send("talk");
	}

	public void sendMessageToRenn() {
		send("renren");
	}

	// 客户端从appId、apiKey认出应用,回复的广播带回messageKey
	private void send(String target) {
		// The key goes into the intent and indexes messageMap, which ties the client's reply to
		// this sender.
		String key = message.getMessageKey();
		Intent intent = new Intent(ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("appId", appId).putExtra("apiKey", apiKey).putExtra("target", target)
				.putExtra("messageKey", key).putExtra("packageName", context.getPackageName())
				.putExtra("messageType", message.getClass().getSimpleName());
		if (message instanceof RennImgTextMessage) {
			RennImgTextMessage m = (RennImgTextMessage) message;
			intent.putExtra("title", m.getTitle()).putExtra("description", m.getDescription())
					.putExtra("url", m.getUrl());
			if (m.getThumbData() != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The thumbnail travels as PNG bytes. PNG is lossless, so the quality value of 100
				// has no effect.
				m.getThumbData().compress(Bitmap.CompressFormat.PNG, 100, out);
				intent.putExtra("thumbData", out.toByteArray());
			}
		}
		// The entry is put before startActivity so it already exists when a reply comes. A key
		// that is already present is replaced by this sender.
		messageMap.put(key, this);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No activity handles ACTION_SEND, so the entry is dropped and the listener gets error
			// 1001 at once, on the caller's thread.
			messageMap.remove(key);
			sendMessageListener.onSendMessageFailed(key, new ShareMessageError(1001, "未安装人人客户端"));
		}
	}
}
