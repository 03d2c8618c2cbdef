/*
 * Tests the main screen reached after login. It covers the chosen family member's latest
 * measurements and upload date, the member popup, the full-screen chart with its touch read-out
 * and month wheel, seven-day blood reports, VIP stars, and the doctor-suggestion card. login runs
 * the two-step API login, fills the static User state, and builds HealthActivity. The other
 * helpers read labels or drive the member popup. Tests edit the Store before calling login, so the
 * screens load the edited data.
 */
package com.landavia.mobile.user.health;

import static com.landavia.mobile.user.login.StartTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonPrimitive;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.doctor.service.DoctorServiceAcitivity;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.settings.AddFriendActivity;
import com.landavia.mobile.user.webview.VipUserActivity;
import com.landavia.mobile.user.wheelview.WheelView;

import stubserver.Store;

/** The main screen after login, its members, measurements, charts and reports. */
public class HealthTest extends AppTest {
	/**
	 * Progress of the login callbacks: 0 while pending, 1 once user info has arrived, -1 after any
	 * error. It is static so the anonymous listener can write it and the lambda can read it.
	 */
	private static int done;

	/** Logs in through the login endpoint and opens the main screen, as SplashActivity does. */
	static HealthActivity login(String account, String pwd) {
		// Reset so a value left by an earlier login cannot end the wait at once.
		done = 0;
		LandaviaApi.login(account, pwd, "2", 1, new NetworkListener() {
			// Request id 1 answers the login with the user ID. Any other id, here only 2, carries
			// the user info.
			public void onDao(int id, JSONObject o) {
				if (id == 1)
					User.setUserID(JsonToModel.getUserID(o).getUserID());
				else
					User.setInfo(JsonToModel.getUserInfo(o));
			}

			// The user-info request is chained to completion of id 1 and reuses this listener with
			// id 2. The ID is therefore set before it is requested, and only the second completion
			// sets done to 1.
			public void onComplete(int id) {
				if (id == 1)
					LandaviaApi.getUserInfo(User.getId(), 2, this);
				else
					done = 1;
			}

			// Any error sets -1, so the wait below cannot succeed and the test fails instead of
			// going on without a user.
			public void onError(int id, int code, String msg) {
				done = -1;
			}
		});
		assertTrue(waitFor(() -> done == 1));
		// The current sub-user is set before the activity is built, so the screen starts with the
		// account holder selected.
		User.setCurrentUser(User.createSubUser(RuntimeEnvironment.getApplication()));
		return Robolectric.buildActivity(HealthActivity.class).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the health_top_value label nested inside the given top button, not the button's own
	 * text.
	 */
	static String value(Activity a, int button) {
		return ((TextView) a.findViewById(button).findViewById(R.id.health_top_value)).getText().toString();
	}

	/** Opens the member popup and picks the member at that row (0 is the account holder). */
	static void pickMember(HealthActivity a, int row) {
		// Opens the popup, builds the chosen row through the adapter, and clicks its show_type
		// view. A selection must also close the popup.
		a.findViewById(R.id.select_user_id).performClick();
		assertTrue(waitFor(() -> popup() != null && popup().isShowing()));
		ListView list = popup().getContentView().findViewById(R.id.list_order_type);
		list.getAdapter().getView(row, null, list).findViewById(R.id.show_type).performClick();
		assertFalse(popup().isShowing());
	}

	/**
	 * Returns the latest popup the application has recorded, which may already be dismissed. That
	 * is why callers also check isShowing.
	 */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void mainScreenShowsTheChosenMembersMeasurements() {
		HealthActivity a = login("13900000002", "654321");
		assertTrue(waitFor(() -> "6.0".equals(text(a, R.id.health_blood_value))));
		assertEquals("李华", text(a, R.id.select_user_id));
		// The account holder's view hides the blood-pressure group, and the next member's view
		// shows it.
		assertEquals(View.GONE, a.findViewById(R.id.health_blood_I).getVisibility());
		assertTrue(text(a, R.id.update_time).startsWith("最近检测上传日期：2025-03-20"));
		assertTrue(waitFor(() -> HealthFragment.healthFragment.mHealthTypeView.getCount() == 8));
		// the father's meter measures blood pressure too
		pickMember(a, 1);
		assertEquals("1001", User.getCurrentUser().getSubUserID());
		// Each member switch reloads values, so the first value is polled before the others are
		// read directly.
		assertTrue(waitFor(() -> "142".equals(value(a, R.id.health_systolic))));
		assertEquals("张建国", text(a, R.id.select_user_id));
		assertEquals(View.VISIBLE, a.findViewById(R.id.health_blood_I).getVisibility());
		assertEquals("91", value(a, R.id.health_diastolic));
		assertEquals("80", value(a, R.id.health_heart));
		assertEquals("7.4", value(a, R.id.health_blood));
		// the chart his switch asked for comes first: a later answer to it would replace the systolic one
		assertTrue(waitFor(() -> a.findViewById(R.id.waiting).getVisibility() == View.GONE));
		a.findViewById(R.id.health_systolic).performClick();
		assertTrue(waitFor(() -> HealthFragment.healthFragment.mHealthTypeView.getCount() == 3));
		pickMember(a, 2);
		assertTrue(waitFor(() -> "6.1".equals(text(a, R.id.health_blood_value))));
		// her full-screen chart is of glucose, not of the father's systolic pressure chosen before
		a.findViewById(R.id.full_screen).performClick();
		// Type 3 is the same value the default full-screen chart carries in
		// fullScreenChartWithMonthChoice.
		assertEquals(3, shadowOf(a).getNextStartedActivity().getIntExtra("Type", 0));
		assertTrue(waitFor(() -> text(a, R.id.report_content).equals("您已经检查了3次血糖,仅需再检测4次,将会为您提供一份血糖检测报告.")));
		// a touch outside closes the popup
		a.findViewById(R.id.select_user_id).performClick();
		assertTrue(waitFor(() -> popup().isShowing()));
		long t = SystemClock.uptimeMillis();
		// A down event at (10, 300) lands outside the popup's content.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		assertFalse(popup().isShowing());
		// adding a member returns RESULT_OK without data; the member shown stays
		a.findViewById(R.id.select_user_id).performClick();
		assertTrue(waitFor(() -> popup().isShowing()));
		popup().getContentView().findViewById(R.id.add_relatives_and_friends).performClick();
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(AddFriendActivity.class.getName(), add.getComponent().getClassName());
		// A result with RESULT_OK and null data must not change the member. The current one stays
		// "1002", chosen by pickMember(a, 2) earlier.
		shadowOf(a).receiveResult(add, Activity.RESULT_OK, null);
		assertEquals("1002", User.getCurrentUser().getSubUserID());
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** The read-out while a finger rests on the chart at that day of a month of that many days. */
	private static String readout(FullScreenActivity f, int day, int days) {
		// The chart is drawn once into a throwaway bitmap of its own size before it is touched.
		View chart = f.findViewById(R.id.chart_view);
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
		// The touch x is width × day / (days + 1). On a 640-pixel chart, day 15 of 31 gives 640 ×
		// 15 / 32 = 300.
		touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() * (float) day / (days + 1), 50);
		String text = text(f, R.id.chart_readout);
		// Lifting the finger ends the gesture, so each call starts from a fresh down.
		touch(chart, MotionEvent.ACTION_UP, 0, 50);
		return text;
	}

	@Test
	public void fullScreenChartWithMonthChoice() {
		HealthActivity a = login("13900000002", "654321");
		assertTrue(waitFor(() -> HealthFragment.healthFragment.mHealthTypeView.getCount() == 8));
		a.findViewById(R.id.full_screen).performClick();
		FullScreenActivity f = follow(a, FullScreenActivity.class);
		assertEquals(3, f.getIntent().getIntExtra("Type", 0));
		assertEquals("2025-03-1", f.getIntent().getStringExtra("StartTime"));
		assertEquals("2025-03-31", f.getIntent().getStringExtra("EndTime"));
		assertTrue(waitFor(() -> readout(f, 15, 31).equals("8.3  2025-03-15 12:00")));
		// A day without a measurement shows the placeholder text followed by an empty time.
		assertEquals("暂未检测  ", readout(f, 16, 31));
		// a gesture taken over by a parent ends as an up does: the read-out goes
		View chart = f.findViewById(R.id.chart_view);
		touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, 50);
		touch(chart, MotionEvent.ACTION_CANCEL, chart.getWidth() / 2f, 50);
		// After a cancel the read-out is INVISIBLE, just as after an up.
		assertEquals(View.INVISIBLE, f.findViewById(R.id.chart_readout).getVisibility());
		// drag the month wheel one row up: February (the wheel takes touches once its months have come)
		WheelView wheel = f.findViewById(R.id.month_wheel);
		// One wheel row is taken as 36 scaled pixels. The drag goes down at two rows and moves up
		// to one row.
		float row = 36 * f.getResources().getDisplayMetrics().scaledDensity;
		// Each poll replays the whole down-move-up gesture, so a gesture that lands before the
		// months are ready is simply tried again.
		assertTrue(waitFor(() -> {
			touch(wheel, MotionEvent.ACTION_DOWN, 10, 2 * row);
			touch(wheel, MotionEvent.ACTION_MOVE, 10, row);
			touch(wheel, MotionEvent.ACTION_UP, 10, row);
			return wheel.getCurrentItem() == 1;
		}));
		// February has 28 days, so the x formula divides the width by 29.
		assertTrue(waitFor(() -> readout(f, 20, 28).equals("6.4  2025-02-20 12:00")));
	}

	@Test
	public void sevenDayReportAndReportList() {
		HealthActivity a = login("13900000002", "654321");
		assertTrue(waitFor(() -> text(a, R.id.report_content).startsWith("近七天血糖波动较大")));
		a.findViewById(R.id.doctor_item).performClick();
		BloodDetectionListActivity list = follow(a, BloodDetectionListActivity.class);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.bloodDetectionList)).getListView();
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 2));
		TextView newest = rows.getAdapter().getView(0, null, rows).findViewById(R.id.dialog_context);
		assertEquals(0xffea590d, newest.getCurrentTextColor());
		rows.performItemClick(null, 0, 0);
		BloodDetectionInfoActivity info = follow(list, BloodDetectionInfoActivity.class);
		assertTrue(waitFor(() -> text(info, R.id.blood_context).startsWith("近七天血糖波动较大")));
		assertEquals("2025-03-21 09:00", text(info, R.id.blood_time));
		// Opening the report marks it as seen in the Store: "hasSee" becomes "1" on report id 2.
		assertEquals("1", Store.str(Store.find("bloodReports", "id", "2"), "hasSee"));
		// the mother has no report yet: the list shows its empty placeholder
		pickMember(a, 2);
		a.findViewById(R.id.doctor_item).performClick();
		BloodDetectionListActivity none = follow(a, BloodDetectionListActivity.class);
		assertTrue(waitFor(() -> none.findViewById(R.id.blood_detection_list_null_show).getVisibility() == View.VISIBLE));
		// a report of another member is refused: its error shows and the wait ends
		BloodDetectionInfoActivity gone = Robolectric.buildActivity(BloodDetectionInfoActivity.class, new Intent().putExtra("ID", "2")).setup().get();
		assertTrue(waitFor(() -> "该报告不存在".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(null, shadowOf(gone).getDialogById(15));
	}

	@Test
	public void aMemberWithoutMeasurementsShowsNoUploadDate() {
		// the mother has never measured
		Store.list("measurements").asList().removeIf(m -> "1002".equals(Store.str(m.getAsJsonObject(), "subUserID")));
		HealthActivity a = login("13900000002", "654321");
		assertTrue(waitFor(() -> text(a, R.id.update_time).startsWith("最近检测上传日期：2025-03-20")));
		pickMember(a, 2);
		assertTrue(waitFor(() -> "--".equals(text(a, R.id.health_blood_value))));
		assertEquals("暂无数据上传", text(a, R.id.update_time));
	}

	@Test
	public void vipStarsAndVipPage() {
		// Both properties are set on user "2" before login, so the user info fetched at login
		// carries them.
		Store.user("2").addProperty("userVipLevel", "3");
		Store.user("2").addProperty("canAddFriendMaxNum", "2");
		HealthActivity a = login("13900000002", "654321");
		ImageView stars = a.findViewById(R.id.isvip);
		assertEquals(R.drawable.yellowstar3, shadowOf(stars.getDrawable()).getCreatedFromResId());
		pickMember(a, 2);
		assertEquals(R.drawable.graystar1, shadowOf(stars.getDrawable()).getCreatedFromResId());
		pickMember(a, 1);
		assertEquals(R.drawable.yellowstar2, shadowOf(stars.getDrawable()).getCreatedFromResId());
		// the right menu's switch gives the same stars as the popup's
		ViewGroup members = a.findViewById(R.id.right_members);
		// The right menu fills its member rows asynchronously, so three rows are polled for before
		// one is tapped.
		assertTrue(waitFor(() -> members.getChildCount() == 3));
		members.getChildAt(2).performClick();
		assertTrue(waitFor(() -> shadowOf(stars.getDrawable()).getCreatedFromResId() == R.drawable.graystar1));
		a.findViewById(R.id.user_photo).performClick();
		follow(a, VipUserActivity.class);
		// the family is full: no member can be added
		a.findViewById(R.id.select_user_id).performClick();
		assertTrue(waitFor(() -> popup().isShowing()));
		popup().getContentView().findViewById(R.id.add_relatives_and_friends).performClick();
		// canAddFriendMaxNum was set to 2 above. The add request is refused with a toast, and no
		// activity is asserted.
		assertEquals("亲友数量已达上限", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newestDoctorSuggestionOpensTheDoctorService() {
		// A different account is used, one whose doctor has sent a suggestion. The card must show
		// chat "9"'s content.
		HealthActivity a = login("13800000001", "123456");
		assertTrue(waitFor(() -> text(a, R.id.suggest_doctor).equals("李秀英 医生的建议")));
		assertEquals(Store.str(Store.find("chats", "id", "9"), "content"), text(a, R.id.suggest_content));
		a.findViewById(R.id.suggest_item).performClick();
		assertEquals(DoctorServiceAcitivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// a user whose doctors all let go of them sees the tip instead
		Store.find("doctors", "doctorId", "101").getAsJsonArray("patients").remove(new JsonPrimitive("2"));
		HealthActivity b = login("13900000002", "654321");
		assertTrue(waitFor(() -> b.findViewById(R.id.suggest_content_tip).getVisibility() == View.VISIBLE
				&& text(b, R.id.suggest_content_tip).equals("专属医生建议，让沟通再无界限！")));
		assertEquals(View.GONE, b.findViewById(R.id.suggest_doctor).getVisibility());
	}
}
