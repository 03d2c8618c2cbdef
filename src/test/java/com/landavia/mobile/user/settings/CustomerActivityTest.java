/*
 * Checks the customer-service chat screen against the stub server's Store: the initial messages
 * and hotline text, length checks on send, sending a message, picking up a reply by polling, and
 * calling the hotline. Server state is read straight from the Store lists. The desk's answer is
 * written into the chats list by the test itself. Progress is awaited with waitFor together with
 * explicit main-looper idling. The hotline is finally fetched through LandaviaApi to confirm that
 * it matches the number shown on screen.
 */
package com.landavia.mobile.user.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.doctor.service.ChatTestBase;
import com.landavia.mobile.user.services.LandaviaApi;

import stubserver.Store;

public class CustomerActivityTest extends ChatTestBase {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void deskChatChecksLengthSendsPollsAndCalls() {
		login("13800000001", "123456");
		ActivityController<CustomerActivity> c = Robolectric.buildActivity(CustomerActivity.class).setup();
		CustomerActivity a = c.get();
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.main_pull_refresh_view)).getListView();
		// Two messages are expected at start: the desk's greeting, drawn without the user's row,
		// and the logged-in user's own message.
		assertTrue(waitFor(() -> lv.getCount() == 2));
		assertTrue(waitFor(() -> text(a.getWindow().getDecorView(), R.id.call_customer).equals("客服热线：010-55501234")));
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("您好,有什么可以帮您?", text(first, R.id.order_details_context));
		assertEquals("客服小美", text(first, R.id.user_customer_name));
		assertEquals(View.GONE, first.findViewById(R.id.userrelative).getVisibility());
		assertEquals("张明", text(lv.getAdapter().getView(1, null, lv), R.id.user_user_name));

		// Remembered so the two refused sends below can be shown to store nothing.
		int stored = Store.list("chats").size();
		EditText edit = (EditText) a.findViewById(R.id.msg_edit);
		edit.requestFocus();
		// Focus is set on the view and on the shadow, so code reading the activity's current focus
		// finds the edit box.
		shadowOf(a).setCurrentFocus(edit);
		edit.setText("   ");
		a.findViewById(R.id.msg_send).performClick();
		assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
		// new char[161] holds 161 zero chars, each replaced, giving one character over the 160
		// limit named in the toast.
		edit.setText(new String(new char[161]).replace('\0', '长'));
		a.findViewById(R.id.msg_send).performClick();
		assertEquals("发送内容太长（最大值为160字符）.", ShadowToast.getTextOfLatestToast());
		assertEquals(stored, Store.list("chats").size());

		edit.setText("请问会员怎么续费");
		a.findViewById(R.id.msg_send).performClick();
		assertTrue(waitFor(() -> lv.getCount() == 3));
		assertEquals("请问会员怎么续费", text(lv.getAdapter().getView(2, null, lv), R.id.order_details_context));
		// A successful send clears the input.
		assertEquals("", edit.getText().toString());
		JsonObject sent = Store.find("chats", "content", "请问会员怎么续费");
		assertEquals("customer", Store.str(sent, "box"));

		// The reply copies the sent message and takes the next id, a time one greater, fromUser
		// "0" and new content, so it lands after the user's message and is drawn on the desk's
		// side.
		JsonObject reply = sent.deepCopy();
		reply.addProperty("id", Store.nextId("chats", "id"));
		reply.addProperty("time", String.valueOf(Long.parseLong(Store.str(sent, "time")) + 1));
		reply.addProperty("fromUser", "0");
		reply.addProperty("content", "在“我的”页面点击会员即可续费");
		Store.list("chats").add(reply);
		// a screen that covers part of this one comes and goes: the poll still runs once
		c.pause().resume();
		// Ten seconds of main-looper time let the pending poll run after the pause and resume.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(waitFor(() -> lv.getCount() == 4));
		// Half a second of real time and another idle give any second poll the chance to add the
		// reply again; the count must stay 4.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		ShadowLooper.idleMainLooper();
		assertEquals(4, lv.getCount());
		View last = lv.getAdapter().getView(3, null, lv);
		assertEquals("在“我的”页面点击会员即可续费", text(last, R.id.order_details_context));
		assertEquals(View.VISIBLE, last.findViewById(R.id.doctor_relative).getVisibility());

		a.findViewById(R.id.phone_call).performClick();
		// Switching to the call mode hides the message input.
		assertEquals(View.GONE, a.findViewById(R.id.msg_layout).getVisibility());
		a.findViewById(R.id.call_customer).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming the dialog must start an ACTION_CALL intent with the hotline as a tel: URI.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-55501234", call.getDataString());
		c.pause().stop().destroy();

		// Fetches the hotline directly with request id 265; kfPhone must equal the number shown on
		// screen.
		JSONObject[] hotline = new JSONObject[1];
		LandaviaApi.getPhoneOnline(new NetworkListener() {
			public void onDao(int id, JSONObject json) {
				hotline[0] = json;
			}

			public void onError(int id, int code, String msg) {
			}

			public void onComplete(int id) {
			}
		}, 265);
		assertTrue(waitFor(() -> hotline[0] != null));
		assertEquals("010-55501234", hotline[0].optString("kfPhone"));
	}
}
