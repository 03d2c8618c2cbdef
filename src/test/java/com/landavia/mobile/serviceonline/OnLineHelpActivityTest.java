/*
 * Exercises the online help screens against the stub server's seed data. It covers the contact
 * list of OnLineHelpActivity, which pages its agents and switches to a doctor list, and the
 * HelpActivity chat, which sends text and photos and loads older messages on pull. Each list is
 * reached through the PullToRefreshListView in the layout. Cells are built fresh from the adapter
 * with cell, so their text reflects the model and not a recycled view. Everything that depends on
 * the server is awaited with waitFor.
 */
package com.landavia.mobile.serviceonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.doctor.service.ChatTestBase;
import com.landavia.mobile.user.health.ShowBigImageActivity;
import com.landavia.mobile.user.models.ServiceModel;

import stubserver.Store;

public class OnLineHelpActivityTest extends ChatTestBase {

	private static TextView cell(ListView lv, int pos, int id) {
		// Passing null as the convertView gives a fresh bind from the adapter's data at pos.
		return (TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id);
	}

	private static ListView list(Activity a, int id) {
		// The id names the PullToRefreshListView wrapper; the ListView inside it holds the
		// adapter.
		return ((PullToRefreshListView) a.findViewById(id)).getListView();
	}

	@Test
	public void contactsLoadByTypeAndPage() {
		login("13800000001", "123456");
		OnLineHelpActivity a = Robolectric.buildActivity(OnLineHelpActivity.class).setup().get();
		// The first page holds 10 agents; the wait also covers the list view itself, which may
		// appear only after the data loads.
		assertTrue(waitFor(() -> a.findViewById(R.id.list) != null && list(a, R.id.list).getCount() == 10));
		ListView agents = list(a, R.id.list);
		assertEquals("周强", cell(agents, 0, R.id.doctor_name_by_say).getText().toString());
		assertEquals("13800000201", cell(agents, 0, R.id.doctor_content_by_say).getText().toString());
		assertEquals(View.GONE, cell(agents, 0, R.id.doctor_worker_by_say).getVisibility());
		// Selecting the last row of the first page loads the next one, which adds one entry, 11 in
		// all.
		agents.setSelection(9);
		assertTrue(waitFor(() -> agents.getCount() == 11));
		assertEquals("沈杰", cell(agents, 10, R.id.doctor_name_by_say).getText().toString());

		a.findViewById(R.id.txt_customer).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Opening the customer chat must leave the agents list and its loaded pages as they were.
		assertTrue(waitFor(() -> list(a, R.id.list) == agents && agents.getCount() == 11));

		a.findViewById(R.id.txt_doctor).performClick();
		// Switching to doctors puts a new list in place with 2 entries and changes the toolbar
		// title.
		assertTrue(waitFor(() -> list(a, R.id.list) != agents && list(a, R.id.list).getCount() == 2));
		ListView doctors = list(a, R.id.list);
		assertEquals("分销", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
		assertEquals("分销医生", cell(doctors, 0, R.id.doctor_worker_by_say).getText().toString());
		assertEquals("还有半盒", cell(doctors, 0, R.id.doctor_content_by_say).getText().toString());
		// The second doctor has no date, and its date view is hidden rather than left empty.
		assertEquals(View.GONE, cell(doctors, 1, R.id.doctor_date_by_say).getVisibility());
		// Clicking the second doctor opens HelpActivity with that doctor's name in the "name"
		// extra.
		doctors.performItemClick(null, 1, 0);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("杨光", help.getStringExtra("name"));
	}

	@Test
	public void helpChatSendsTextAndPhotoAndPagesOlder() {
		login("13800000001", "123456");
		ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class).setup();
		HelpActivity h = c.get();
		ListView lv = list(h, R.id.chat_view);
		// The chat opens with 5 messages, and the music stream volume must then be half of its
		// maximum.
		assertTrue(waitFor(() -> lv.getCount() == 5));
		assertEquals("在线帮助", ((TextView) h.findViewById(R.id.toolbar_title)).getText().toString());
		AudioManager am = h.getSystemService(AudioManager.class);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Pressing send with an empty field must not reach the server, so the chats count stays
		// the same.
		int stored = Store.list("chats").size();
		h.findViewById(R.id.btn_send).performClick();
		assertEquals(stored, Store.list("chats").size());
		((TextView) h.findViewById(R.id.et_sendmessage)).setText("试纸在哪里买?");
		h.findViewById(R.id.btn_send).performClick();
		// The sent text becomes row 6, and the earlier reply stays at row 5.
		assertTrue(waitFor(() -> lv.getCount() == 6));
		assertEquals("试纸在哪里买?", cell(lv, 5, R.id.show_users_message).getText().toString());
		assertEquals("祝您健康", cell(lv, 4, R.id.dotoct_words).getText().toString());

		((PullToRefreshListView) h.findViewById(R.id.chat_view)).aotoRefresh();
		assertTrue(waitFor(() -> lv.getCount() == 8));
		for (int i = 0; i < 8; i++)
			assertEquals(storedTimes("service", "").get(i), ((ServiceModel) lv.getAdapter().getItem(i)).getCreate_time());

		// Mounted storage lets the photo be written to a file before it is sent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		h.findViewById(R.id.chat_pic).performClick();
		// Item 0 starts a pick: the first result hands back a content URI, and the next started
		// activity is answered with a 300 by 300 bitmap in "data".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(h).receiveResult(shadowOf(h).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		shadowOf(h).receiveResult(shadowOf(h).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		// Type "1" marks the new ninth row as a photo message.
		assertTrue(waitFor(() -> lv.getCount() == 9 && "1".equals(((ServiceModel) lv.getAdapter().getItem(8)).getType())));
		ServiceModel photo = (ServiceModel) lv.getAdapter().getItem(8);
		// The photo's bitmap is filled in when its cell is bound, so the view is rebuilt on each
		// pass until getBt is set.
		assertTrue(waitFor(() -> {
			lv.getAdapter().getView(8, null, lv);
			return photo.getBt() != null;
		}));
		// Clicking the picture must open ShowBigImageActivity, which shows a bitmap taken from
		// that intent.
		lv.getAdapter().getView(8, null, lv).findViewById(R.id.show_user_message_img).performClick();
		Intent big = shadowOf(h).getNextStartedActivity();
		assertEquals(ShowBigImageActivity.class.getName(), big.getComponent().getClassName());
		ShowBigImageActivity shown = Robolectric.buildActivity(ShowBigImageActivity.class, big).setup().get();
		assertNotNull(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.iv_big)).getDrawable()).getBitmap());
		// a gallery that hands back only a bitmap, twice: each is written to the fixed file and cropped from there
		for (int i = 0; i < 2; i++) {
			h.findViewById(R.id.chat_pic).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			shadowOf(h).receiveResult(shadowOf(h).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
			// Each pass must lead to a crop request as the next started activity.
			assertEquals("com.android.camera.action.CROP", shadowOf(h).getNextStartedActivityForResult().intent.getAction());
		}
		// Ends the activity so its pending work does not carry into the next test.
		c.pause().stop().destroy();
	}
}
