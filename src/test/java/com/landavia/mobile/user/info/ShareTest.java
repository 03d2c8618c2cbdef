/*
 * Drives the device page's share dialog through every share target after a meter is bound to the
 * logged-in user, and checks what each share SDK or started intent receives. Every share goes
 * through shareTo, which taps the QR view, then preserve, then the target button. The SDKs record
 * what they were handed in static lists that clearShareState empties before each test. QQ, Weibo
 * and Renren also get their follow-up checked: a QQ session forced valid, the Weibo response fed
 * back through newIntent, and a Renren result broadcast.
 */
package com.landavia.mobile.user.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.garreno.sharecomponent.RennSendMessage;
import com.garreno.sharecomponent.RennShareComponent;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.settings.UnBingDeviceActivity;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;

public class ShareTest extends LoggedInTest {
	/**
	 * Every target must carry this link with the bound device number as product_code; only the QQ
	 * chat share adds a ref parameter.
	 */
	private static final String URL = "http://www.healthapp.example/careMe?product_code=LX20230001";
	/**
	 * Set by the first test and read by shareTo, so shareTo must not run before the activity is
	 * built.
	 */
	private ActivityController<UnBingDeviceActivity> controller;

	/** The share SDK stand-ins and the share component keep their state in statics, as the SDKs do: start clean. */
	@Before
	public void clearShareState() throws Exception {
		QQShare.sent.clear();
		Tencent.sent.clear();
		WXAPIFactory.sent.clear();
		WeiboShareSDK.sent.clear();
		// Both fields are private and static, so they are cleared through reflection. If either
		// name disappears, every test in this class fails in setup with NoSuchFieldException.
		for (String name : new String[] { "mInstance", "mSendMessageReceiver" }) {
			Field f = RennShareComponent.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * Each click shows a new dialog, so getLatestDialog always finds the one the previous click
	 * opened.
	 */
	private void shareTo(int target) {
		UnBingDeviceActivity a = controller.get();
		a.findViewById(R.id.product_er).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.preserve).performClick();
		ShadowDialog.getLatestDialog().findViewById(target).performClick();
	}

	@Test
	public void eachShareTargetReceivesTheMeterQrMessage() throws Exception {
		login("13800000001", "123456");
		// Binds LX20230001 on the server before the page is built, so the page opens with a device
		// to share.
		call(l -> LandaviaApi.operateDevice("", "1", "LX20230001", 9, l));
		Intent intent = new Intent().putExtra("deviceNumber", "LX20230001").putExtra("deviceName", "新联芯血糖仪")
				.putExtra("deviceImageUrl", "http://api.healthapp.example/images/meter.png");
		controller = Robolectric.buildActivity(UnBingDeviceActivity.class, intent).setup();
		UnBingDeviceActivity a = controller.get();
		// Waits for dialog 15 to close so the clicks below do not overlap the page's opening
		// request.
		assertTrue(waitFor(() -> shadowOf(a).getDialogById(15) == null));

		// Cancel must start nothing, which also proves no earlier intent is still queued.
		shareTo(R.id.cancel_fx);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		shareTo(R.id.share_to_msg);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Only the tail is fixed: the SMS body ends with the fixed sentence followed by URL with
		// no separator.
		assertTrue(sms.getStringExtra("sms_body").endsWith("扫描下方二维码,即可关心我的血糖健康." + URL));

		shareTo(R.id.share_to_qq);
		shareTo(R.id.share_to_qzone);
		// The QQ share lands in QQShare.sent and the Qzone share in Tencent.sent, with exactly one
		// entry in each; both are polled because they arrive later.
		assertTrue(waitFor(() -> QQShare.sent.size() == 1 && Tencent.sent.size() == 1));
		Bundle qq = QQShare.sent.get(0);
		// The QQ chat gets URL plus &ref=iqq_client and Qzone gets the plain URL. The image must
		// be a PNG named after the device number.
		assertEquals(URL + "&ref=iqq_client", qq.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
		assertTrue(qq.getString(QQShare.SHARE_TO_QQ_IMAGE_URL).endsWith("/LX20230001.png"));
		assertEquals(URL, Tencent.sent.get(0).getString("targetUrl"));
		// once signed in to QQ, the next QQ share is sent as well
		Field share = UnBingDeviceActivity.class.getDeclaredField("share"), auth = Share.class.getDeclaredField("mAuth");
		share.setAccessible(true);
		auth.setAccessible(true);
		auth.set(share.get(a), new QQAuth() {
			public boolean isSessionValid() {
				return true;
			}
		});
		shareTo(R.id.share_to_qq);
		assertTrue(waitFor(() -> QQShare.sent.size() == 2));

		shareTo(R.id.share_to_wechat);
		shareTo(R.id.share_to_weichat_friend);
		// Both WeChat requests are recorded by the time the clicks return, in click order: the
		// chat session first, then the timeline.
		assertEquals(2, WXAPIFactory.sent.size());
		SendMessageToWX.Req chat = WXAPIFactory.sent.get(0), moments = WXAPIFactory.sent.get(1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertEquals(URL, ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
		Bitmap thumb = chat.message.thumb;
		assertNotNull(thumb);
		// The thumbnail is expected to be 200 pixels wide.
		assertEquals(200, thumb.getWidth());

		shareTo(R.id.share_to_sina);
		SendMultiMessageToWeiboRequest weibo = (SendMultiMessageToWeiboRequest) WeiboShareSDK.sent.get(0);
		assertEquals(URL, weibo.multiMessage.mediaObject.actionUrl);
		// Handing the started intent back through newIntent delivers the Weibo response to the
		// activity, which must toast ok.
		controller.newIntent(shadowOf(a).getNextStartedActivity());
		assertEquals("ok", ShadowToast.getTextOfLatestToast());

		shareTo(R.id.share_to_renren);
		Intent renren = shadowOf(a).getNextStartedActivity();
		assertEquals(RennSendMessage.ACTION_SEND, renren.getAction());
		assertEquals(URL, renren.getStringExtra("url"));
		// The result broadcast must echo the messageKey from the send intent; only then is the
		// success toast expected.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.RENRENMESSAGERECEIVERYOUR_RENREN_APP_ID")
				.putExtra("code", "success").putExtra("messageKey", renren.getStringExtra("messageKey")));
		assertTrue(waitFor(() -> "分享到人人网成功".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aFailedRequestTakesTheLoadingDialogAway() {
		login("13800000001", "123456");
		// With the expired token the page's first request is refused. The test waits for the
		// login-expired toast and then requires dialog 15 to be gone.
		User.setToken("expired");
		UnBingDeviceActivity a = Robolectric.buildActivity(UnBingDeviceActivity.class, new Intent().putExtra("deviceNumber", "LX20230001")).setup().get();
		assertTrue(waitFor(() -> "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(a).getDialogById(15));
	}
}
