/*
 * Sends share messages to the Renren client and routes the client's result broadcasts back to
 * per-message listeners. getInstance creates or reuses one shared instance and updates its
 * context. init stores the credentials and registers one static receiver whose action ends in
 * appId. sendMessage builds a RennSendMessage and picks the talk or Renren route. The receiver
 * looks up the pending send in RennSendMessage.messageMap by key and calls its listener. Call
 * getInstance, init and setSendMessageListener before sendMessage, because failures are reported
 * straight to the listener and the credentials are read from the fields.
 */
package com.garreno.sharecomponent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.garreno.sharecomponent.message.RennMessage;

import java.util.UUID;

public class RennShareComponent {

	/**
	 * Every callback carries the message key, so a caller with several sends in flight can tell
	 * them apart.
	 */
	public interface SendMessageListener {// 人人客户端返回分享结果的回调
		void onSendMessageSuccess(String messageKey, Bundle bundleResponse);

		void onSendMessageCanceled(String messageKey);

		void onSendMessageFailed(String messageKey,
				ShareMessageError shareMessageError);
	}

	private static RennShareComponent mInstance = null;
	private Context rennContext;
	private SendMessageListener mSendMessageListener;
	private String appId;
	private String apiKey;
	private String secretKey;
	/**
	 * Static, so a single registration outlives the instance and no duplicate receiver is added.
	 */
	private static BroadcastReceiver mSendMessageReceiver = null;
	/**
	 * Counts every broadcast the receiver gets; init sets it back to zero.
	 */
	private static int broadcastCount = 0;
	private ShareValueStorage valueStorage;

	public void setSendMessageListener(SendMessageListener mSendMessageListener) {
		this.mSendMessageListener = mSendMessageListener;
	}

	/**
	 * Any null argument throws before the fields change. The receiver is registered only when none
	 * exists, so a later call with another appId keeps listening on the action built from the
	 * first appId.
	 */
	public void init(String appId, String apiKey, String secretKey) {
		if (appId == null || apiKey == null || secretKey == null) {
			throw new IllegalArgumentException("arguments in setClientInfo can not be NULL");
		}
		this.appId = appId;
		this.apiKey = apiKey;
		this.secretKey = secretKey;

		if (mSendMessageReceiver == null) {// 保证只有一个sendmessage接收者
			this.registerReceiver();
		}
		broadcastCount = 0;
	}

	/**
	 * The filter action is the fixed prefix with appId appended. The receiver is registered on the
	 * application context, so it is not tied to the lifetime of the caller's component. Exceptions
	 * are printed and not rethrown.
	 */
	private void registerReceiver() {
		try {
			mSendMessageReceiver = new SendMessageReceiver();
			this.rennContext.getApplicationContext().registerReceiver(
					mSendMessageReceiver,
					new IntentFilter("android.intent.action.RENRENMESSAGERECEIVER" + appId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setContext(Context context) {
		this.rennContext = context;
	}

	private RennShareComponent(Context context) {
		this.rennContext = context;
		// All instances share the one ShareValueStorage, which writes the appname and appicon
		// values.
		valueStorage = ShareValueStorage.getInstance(rennContext);
	}

	/**
	 * Only when the singleton is first built, a receiver left in the static field is unregistered
	 * through the given context and the field is cleared, so the next init registers a new one.
	 * Later calls only replace the stored context.
	 */
	public static synchronized RennShareComponent getInstance(Context context) {
		if (mInstance == null) {
			if (mSendMessageReceiver != null) {
				try {
					context.unregisterReceiver(mSendMessageReceiver);
					mSendMessageReceiver = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mInstance = new RennShareComponent(context);
		} else {
			mInstance.setContext(context);
		}
		return mInstance;
	}

	
	public void sendMessage(RennMessage message, MessageTarget messageTarget) {
		// A null message gets a fresh random key only for the failure callback, with code 1003.
		if (message == null) {
			UUID uuid = UUID.randomUUID();
			String messageKey = uuid.toString();
			ShareMessageError shareMessageError = new ShareMessageError(1003,
					"发送的消息不能为null");
			mSendMessageListener.onSendMessageFailed(messageKey,
					shareMessageError);
		} else {
			RennSendMessage mRennSendMessage = new RennSendMessage(
					this.rennContext);
			mRennSendMessage.setSendMessageListener(mSendMessageListener)
					.setApiKey(this.apiKey).setAppId(this.appId)
					.setMessage(message).setMessageType(messageTarget);
			// The key is set on the same message object that was passed to setMessage, so
			// RennSendMessage sees it. An empty or null key is replaced with a random UUID.
			String messageKey = message.getMessageKey();
			if (TextUtils.isEmpty(messageKey)) {
				UUID uuid = UUID.randomUUID();
				messageKey = uuid.toString();
				message.setMessageKey(messageKey);
			}
			if (messageTarget == MessageTarget.TO_TALK) {
				mRennSendMessage.sendMessageToTalk();
			} else if (messageTarget == MessageTarget.TO_RENREN) {
				mRennSendMessage.sendMessageToRenn();
			} else {
				// Any other target, including null, fails with code 1004 under the message's key.
				ShareMessageError shareMessageError = new ShareMessageError(1004, "消息发送至的入口不能为null");
				mSendMessageListener.onSendMessageFailed(messageKey, shareMessageError);
			}
		}
	}

	private class SendMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Counted before any check, so broadcasts with no matching key also count.
			broadcastCount++;
			String appName = intent.getStringExtra("appname");
			if (!TextUtils.isEmpty(appName)) {
				valueStorage.putValue("appname", appName);
			}
			
			String appIcon = intent.getStringExtra("appicon");
			if (!TextUtils.isEmpty(appIcon)) {
				valueStorage.putValue("appicon", appIcon);
			}
			
			String code = intent.getStringExtra("code");
			String messageKey = intent.getStringExtra("messageKey");
			Bundle bundleResponse = intent.getBundleExtra("args");
			// The entry is removed before any callback, so a repeated broadcast for the same key
			// is ignored. A code other than success, cancel or failed removes the entry and calls
			// nothing.
			if (!TextUtils.isEmpty(messageKey)
					&& RennSendMessage.messageMap.containsKey(messageKey)) {
				RennSendMessage message = RennSendMessage.messageMap
						.get(messageKey);
				RennSendMessage.messageMap.remove(messageKey);
				if ("success".equals(code)) {
					message.getSendMessageListener().onSendMessageSuccess(
							messageKey, bundleResponse);
				} else if ("cancel".equals(code)) {
					message.getSendMessageListener().onSendMessageCanceled(
							messageKey);
				} else if ("failed".equals(code)) {
					ShareMessageError shareMessageError = new ShareMessageError(
							1002, "人人客户端处发送消息失败" + message.getMessage().getMessageKey());
					message.getSendMessageListener().onSendMessageFailed(
							messageKey, shareMessageError);
				}
			}
		}

	}
}
