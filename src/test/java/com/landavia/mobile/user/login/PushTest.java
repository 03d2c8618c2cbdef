/*
 * Sends the push service's notification-opened broadcast with different msgType extras and checks
 * which screen the app starts and with which extras. A remembered account is saved first; with a
 * wrong saved password, the same push lands on LoginActivity instead. The second test also checks
 * that home shows the pushed alert in a DialogActivity. It then answers a relative request seeded
 * in Store through the dialog home shows, and expects a repeat answer to be refused.
 */
package com.landavia.mobile.user.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonObject;
import com.landavia.lib.android.utils.DataSaveToXml;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.doctor.service.DoctorServiceAcitivity;
import com.landavia.mobile.user.health.BloodDetectionInfoActivity;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.info.LoggedInTest;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.settings.CustomerActivity;
import com.landavia.mobile.user.webview.VipUserActivity;

import stubserver.Store;

public class PushTest extends LoggedInTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The account the receiver logs in with, kept as LoginActivity keeps it. */
	private void saveAccount(String password) {
		User.setAccounts("13800000001");
		User.setPass(password);
		User.setSave(true);
		User.save(new DataSaveToXml(app));
	}

	/** The push service's broadcast for an opened notification; returns the screen it starts. */
	private Intent open(String extra) {
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, extra));
		Intent[] started = new Intent[1];
		// The first activity started after the broadcast is returned; extra is the assertion
		// message, so a push that starts nothing names itself.
		assertTrue(extra, waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
		return started[0];
	}

	private Intent open(String extra, Class<?> screen) {
		Intent i = open(extra);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void eachTypeOpensItsScreenAfterItsLogin() {
		saveAccount("123456");
		// Type 1 opens home and switches the current sub-user to subUserID.
		open("{msgType:'1',userID:'1',subUserID:'1',subUserName:'张明'}", HealthActivity.class);
		assertEquals("1", User.getCurrentUser().getSubUserID());
		// Types 3, 4 and 5 pass msgID or ID through unchanged as intent extras.
		assertEquals("5", open("{msgType:'3',userID:'1',msgID:'5'}", CustomerActivity.class).getStringExtra("msgID"));
		assertEquals("2", open("{msgType:'4',userID:'1',subUserID:'1',ID:'2'}", DoctorServiceAcitivity.class).getStringExtra("ID"));
		assertEquals("1", open("{msgType:'5',userID:'1',subUserID:'1',ID:'1'}", BloodDetectionInfoActivity.class).getStringExtra("ID"));
		// Type 7 opens the doctor screen with doctorID and platform as extras.
		Intent chat = open("{msgType:'7',userID:'1',doctorID:'101',platform:'1',doctorName:'王建国'}", DoctorServiceAcitivity.class);
		assertEquals("101 1", chat.getStringExtra("doctorID") + " " + chat.getStringExtra("platform"));
		open("{msgType:'8',userID:'1'}", VipUserActivity.class);
		assertEquals("1", User.getId());
		// With the saved password no longer matching, the same push must open LoginActivity.
		saveAccount("654321");
		open("{msgType:'7',userID:'1',doctorID:'101',platform:'1',doctorName:'王建国'}", LoginActivity.class);
	}

	@Test
	public void pushedMessageAndRelativeRequestAreShownAndAnswered() {
		login("13800000001", "123456");
		saveAccount("123456");
		JsonObject asked = new JsonObject();
		asked.addProperty("fromID", "2");
		asked.addProperty("toID", "1");
		// A request from user 2 to user 1 is seeded on the server so the push below has something
		// to answer.
		Store.list("relativeRequests").add(asked);
		open("{msgType:'8',userID:'1','cn.jpush.android.ALERT':'您已成为银卡会员'}", VipUserActivity.class);
		Intent main = open("{msgType:'6',userID:'1',subUserID:'2',subUserName:'李华'}", HealthActivity.class);
		HealthActivity home = Robolectric.buildActivity(HealthActivity.class, main).setup().get();
		// Home starts the pushed alert as a DialogActivity showing the ALERT text; cancel must
		// finish it.
		DialogActivity message = Robolectric.buildActivity(DialogActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("您已成为银卡会员", ((TextView) message.findViewById(R.id.dialog_context)).getText().toString());
		message.findViewById(R.id.cancel).performClick();
		assertTrue(message.isFinishing());
		// Confirming removes the request and leaves user 2 owning a sub-user with this mobile.
		answer("李华 请求添加您为亲友", R.id.confirm, "已答复亲友请求");
		assertEquals(0, Store.list("relativeRequests").size());
		assertEquals("2", Store.str(Store.find("subUsers", "friendMobile", "13800000001"), "ownerID"));
		// the same request pushed again is no longer on the server
		Robolectric.buildActivity(HealthActivity.class, open("{msgType:'6',userID:'1',subUserID:'2',subUserName:'李华'}")).setup();
		answer("李华 请求添加您为亲友", R.id.cancel, "该邀请不存在");
	}

	/**
	 * Checks the latest dialog's text, taps button, waits for the told toast, and requires
	 * UserApplication.relativeId to be cleared to empty afterwards.
	 */
	private static void answer(String question, int button, String told) {
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(question, ((TextView) ask.findViewById(R.id.dialog_context)).getText().toString());
		ask.findViewById(button).performClick();
		assertTrue(waitFor(() -> told.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("", UserApplication.relativeId);
	}
}
