/*
 * Tests the record list screen against the stub server. It covers composing records through the
 * add form, pull-to-refresh and paging, the detail and full-size image screens, swipe-to-delete,
 * and a refused load. Gestures are built from raw MotionEvent sequences, while the description
 * editor and the album and crop screens are played by the shared helpers. The store keeps records
 * in creation order; the list shows them newest first.
 */
package com.landavia.mobile.user.healthrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshAndSwipeListView;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.BigImageShowActivity;
import com.landavia.mobile.user.models.Record;
import com.landavia.mobile.user.models.User;

import stubserver.Store;

public class RecordListTest extends RecordsBase {

	/**
	 * Adapter and child rows live in the inner ListView of the pull-to-refresh wrapper, not in the
	 * wrapper itself.
	 */
	private static ListView list(RecordListActivity a) {
		return ((PullToRefreshAndSwipeListView) a.findViewById(R.id.record_lsit)).getListView();
	}

	private static String content(RecordListActivity a, int position) {
		return ((TextView) list(a).getAdapter().getView(position, null, list(a)).findViewById(R.id.content)).getText().toString();
	}

	/** Composes a record from the toolbar's function button: a description and photos. */
	private static void compose(RecordListActivity a, String text, int photos) {
		a.findViewById(R.id.head).findViewById(R.id.function).performClick();
		AddRecordActivity form = follow(a, AddRecordActivity.class);
		// Save checks the description first and the photos second, so each empty case gets its own
		// toast.
		form.findViewById(R.id.save).performClick();
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.ll_des).performClick();
		// peek leaves the intent queued, so write can still follow it.
		assertEquals("添加描述", shadowOf(form).peekNextStartedActivity().getStringExtra("title"));
		write(form, text);
		form.findViewById(R.id.save).performClick();
		assertEquals("请至少选择一张图片", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < photos; i++) {
			form.findViewById(R.id.add_image).performClick();
			choose("手机相册");
			pickPhoto(form);
		}
		form.findViewById(R.id.save).performClick();
		assertTrue(waitFor(form::isFinishing));
		back(a, form);
	}

	/** Drags sideways across the list's row at its middle. */
	private static void swipe(View v, View row, float fromX, float toX) {
		// Five events along the row's vertical middle, 10 ms apart: a down at fromX, four moves
		// each a quarter of the way, and an up at toX. For example, 710 to 10 moves through 535,
		// 360, 185 and 10.
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// A straight 600-pixel drag down at x 50, from 10 to 610 in steps of 150.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 10 + i * 150, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 610, 0));
	}

	@Test
	public void composeViewAndSwipeDeleteRecords() throws Exception {
		login();
		RecordListActivity a = Robolectric.buildActivity(RecordListActivity.class).setup().get();
		// With no records, the ll_null placeholder shows once the first load returns.
		assertTrue(waitFor(() -> a.findViewById(R.id.ll_null).getVisibility() == View.VISIBLE));
		compose(a, "早起散步", 2);
		assertTrue(waitFor(() -> list(a).getAdapter().getCount() == 1));
		compose(a, "晚饭后散步", 1);
		assertTrue(waitFor(() -> list(a).getAdapter().getCount() == 2));
		// Row 1's picture is still loading when the list is pulled.
		((Record) list(a).getAdapter().getItem(1)).setBt(null);
		// Rebinding the row without a bitmap starts its picture load. answerWaits then sees that
		// answer queued on the main looper before the pull.
		list(a).getAdapter().getView(1, null, list(a));
		assertTrue(answerWaits());
		pull(a.findViewById(R.id.record_lsit));
		assertTrue(waitFor(() -> list(a).getAdapter().getCount() == 2));
		assertEquals("晚饭后散步", content(a, 0));
		JsonObject first = hrecords().get(0).getAsJsonObject();
		// The store's first entry is the older record: type 0, its text, and two picture URLs.
		assertEquals("0/早起散步/2", str(first, "type") + "/" + str(first, "content") + "/" + first.getAsJsonArray("pic").size());

		// Row 1 is the older record. Its second image opens the full-size screen with the second
		// URL, and its empty third slot starts nothing.
		list(a).performItemClick(null, 1, 0);
		RecordDetActivity det = follow(a, RecordDetActivity.class);
		assertTrue(waitFor(() -> ((ImageView) det.findViewById(R.id.image2)).getDrawable() != null));
		assertEquals("早起散步", ((TextView) det.findViewById(R.id.content)).getText().toString());
		det.findViewById(R.id.image2).performClick();
		BigImageShowActivity big = follow(det, BigImageShowActivity.class);
		assertEquals(first.getAsJsonArray("pic").get(1).getAsString(), big.getIntent().getStringExtra("url"));
		det.findViewById(R.id.image3).performClick();
		assertNull(shadowOf(det).getNextStartedActivity());

		ViewGroup row = (ViewGroup) list(a).getChildAt(0);
		// A down and an up at the same spot is no swipe, so the row stays unscrolled.
		swipe(list(a), row, row.getWidth() - 10, row.getWidth() - 10);
		assertEquals(0, row.getScrollX());
		// A right-to-left drag scrolls the row to uncover the buttons in its second child, the
		// first of which is the delete button.
		swipe(list(a), row, row.getWidth() - 10, 10);
		assertTrue(row.getScrollX() > 0);
		View delete = ((ViewGroup) row.getChildAt(1)).getChildAt(0);
		assertEquals("删除", ((TextView) delete).getText().toString());
		delete.performClick();
		assertTrue(waitFor(() -> hrecords().size() == 1));
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("早起散步", str(hrecords().get(0).getAsJsonObject(), "content"));
	}

	@Test
	public void aCropAnsweredWithoutAPictureKeepsTheForm() {
		// No login is done here. The album answers with a URI but the crop answers with an empty
		// intent, and the form must stay open.
		AddRecordActivity form = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
		form.findViewById(R.id.add_image).performClick();
		choose("手机相册");
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		assertTrue(!form.isFinishing());
	}

	@Test
	public void theListPagesTwentyAtATime() {
		login();
		// Twenty-five records with ids 1 to 25 are stored directly, so the newest-first list
		// begins at number 25.
		for (int i = 1; i <= 25; i++) {
			JsonObject r = new JsonObject();
			r.addProperty("id", String.valueOf(i));
			r.addProperty("userID", "1");
			r.addProperty("type", "2");
			r.addProperty("content", "记录" + i);
			r.addProperty("create_time", Store.now());
			r.add("pic", new com.google.gson.JsonArray());
			hrecords().add(r);
		}
		RecordListActivity a = Robolectric.buildActivity(RecordListActivity.class).setup().get();
		// The first load brings twenty rows. Selecting the last loaded row fetches the remaining
		// five.
		assertTrue(waitFor(() -> list(a).getAdapter().getCount() == 20));
		assertEquals("记录25", content(a, 0));
		list(a).setSelection(19);
		assertTrue(waitFor(() -> list(a).getAdapter().getCount() == 25));
		assertEquals("记录1", content(a, 24));
	}

	@Test
	public void aRefusedLoadIsToldAndTheListStays() {
		login();
		// The server refuses this token, so the load fails with the toast. The list stays empty
		// and the screen stays open.
		User.setToken("expired");
		RecordListActivity a = Robolectric.buildActivity(RecordListActivity.class).setup().get();
		assertTrue(waitFor(() -> "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, list(a).getAdapter().getCount());
		assertTrue(!a.isFinishing());
	}
}
