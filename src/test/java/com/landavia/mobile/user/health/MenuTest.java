/*
 * Checks HealthActivity's two sliding menus. Each entry's tap must start the expected activity,
 * and right-menu entries must also carry the expected ClassID extra. The call-service dialog must
 * either cancel or dial. The forum download must start UpdateService, which fetches the whole file
 * from the stub server and hands it to the installer. The right menu's member rows switch the
 * current sub-user, and a tap on the visible content closes the menu. opens takes the next started
 * intent each time, so every check sees only the activity its own tap started.
 */
package com.landavia.mobile.user.health;

import static com.landavia.mobile.user.health.HealthTest.login;
import static com.landavia.mobile.user.health.HealthTest.text;
import static com.landavia.mobile.user.health.HealthTest.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.landavia.mobile.serviceonline.HelpActivity;
import com.landavia.mobile.serviceonline.OnLineHelpActivity;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.ZXing.CaptureDviceActivity;
import com.landavia.mobile.user.doctor.service.DoctorServiceAcitivity;
import com.landavia.mobile.user.habit.HabitActivity;
import com.landavia.mobile.user.habit.HealthConditionActivity;
import com.landavia.mobile.user.healthrecord.RecordListActivity;
import com.landavia.mobile.user.info.CareMeListActivity;
import com.landavia.mobile.user.info.GetProductInfoActivity;
import com.landavia.mobile.user.info.PatientInfoActivity;
import com.landavia.mobile.user.login.AddInfoActivity;
import com.landavia.mobile.user.login.UpdateService;
import com.landavia.mobile.user.medicine.AddMedicineActivity;
import com.landavia.mobile.user.message.MessageRightAcitivity;
import com.landavia.mobile.user.meter.MainStartView;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.settings.BuyingActivity;
import com.landavia.mobile.user.settings.CustomerActivity;
import com.landavia.mobile.user.settings.FriendListActivity;
import com.landavia.mobile.user.settings.ShareHealthRecordActivity;
import com.landavia.mobile.user.settings.ForumActivity;
import com.landavia.mobile.user.settings.TestPaperActivity;
import com.landavia.mobile.user.webview.FlashSaleActivity;
import com.landavia.mobile.user.webview.IntroduceActivity;

import stubserver.StubServer;

/** The left and right menus: each entry opens its screen; the right menu also switches the member shown. */
public class MenuTest extends AppTest {

	/**
	 * Clicks the entry and compares the class name of the next started intent. It fails with a
	 * NullPointerException if the tap started nothing.
	 */
	private static void opens(HealthActivity a, int id, Class<?> cls) {
		a.findViewById(id).performClick();
		assertEquals(cls.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leftMenuEntriesOpenTheirScreens() throws Exception {
		HealthActivity a = login("13900000002", "654321");
		a.findViewById(R.id.introduce).performClick();
		// The introduce button opens the left menu before any of its entries is tapped.
		assertTrue(a.getSlidingMenu().isMenuShowing());
		opens(a, R.id.online, HelpActivity.class);
		opens(a, R.id.HealthUniversity, ForumActivity.class);
		opens(a, R.id.Healthhall, IntroduceActivity.class);
		opens(a, R.id.mydoctor, UserRegistration.class);
		opens(a, R.id.xinlianxin, BuyingActivity.class);
		opens(a, R.id.testpager, TestPaperActivity.class);
		opens(a, R.id.offical_web, FlashSaleActivity.class);
		opens(a, R.id.private_doctor_layout, DoctorServiceAcitivity.class);
		// call customer service: cancelled first, then dialled
		a.findViewById(R.id.call_service).performClick();
		// The latest dialog is kept, so its isShowing state can be checked after cancel.
		Dialog call = ShadowDialog.getLatestDialog();
		call.findViewById(R.id.cancel).performClick();
		assertFalse(call.isShowing());
		// A null next intent shows that cancelling started nothing. This also needs the earlier
		// opens calls to have used up their intents.
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.call_service).performClick();
		String phone = label(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_context));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI's scheme-specific part is the number, and it must appear in the dialog's
		// text.
		assertTrue(phone.contains(dial.getData().getSchemeSpecificPart()));
		// download the forum app
		a.findViewById(R.id.download_forum).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_download).performClick();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals("forumapp", service.getStringExtra("appName"));
		// the service fetches it over https and hands the whole served file to the installer
		UpdateService.serviceSet.clear();
		// The service is built by hand from the captured intent and started with flags 0 and start
		// ID 1.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		// A one-element array lets the lambda store the install intent it finds.
		Intent[] install = new Intent[1];
		assertTrue(waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
		// The installed file must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(StubServer.file("/android/forum/forumapp.apk")),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	@Test
	public void rightMenuEntriesOpenTheirScreensAndSwitchMembers() {
		HealthActivity a = login("13900000002", "654321");
		a.findViewById(R.id.consultation).performClick();
		assertTrue(a.getSlidingMenu().isMenuShowing());
		// Each row gives the expected activity and ClassID. Entries started without that extra
		// expect 0, the default passed to getIntExtra below.
		Object[][] expected = { { HabitActivity.class, 1 }, { HabitActivity.class, 2 }, { HabitActivity.class, 3 },
				{ HealthConditionActivity.class, 1 }, { HealthConditionActivity.class, 2 },
				{ HealthConditionActivity.class, 3 }, { AddMedicineActivity.class, 0 }, { RecordListActivity.class, 0 },
				{ MessageRightAcitivity.class, 0 }, { OnLineHelpActivity.class, 0 }, { CustomerActivity.class, 0 },
				{ PatientInfoActivity.class, 0 }, { FriendListActivity.class, 0 }, { CareMeListActivity.class, 0 },
				{ ShareHealthRecordActivity.class, 0 }, { LinkSunDeviceActivity.class, 0 }, { GetProductInfoActivity.class, 0 },
				{ MainStartView.class, 0 }, { AddInfoActivity.class, 0 }, { CaptureDviceActivity.class, 0 } };
		ViewGroup entries = a.findViewById(R.id.right_entries);
		// The child count must match, so a new menu entry needs a matching row here.
		assertEquals(expected.length, entries.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			entries.getChildAt(i).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(((Class<?>) expected[i][0]).getName(), next.getComponent().getClassName());
			assertEquals(expected[i][1], next.getIntExtra("ClassID", 0));
		}
		ViewGroup members = a.findViewById(R.id.right_members);
		assertTrue(waitFor(() -> members.getChildCount() == 3));
		assertEquals("父亲  张建国", label(members.getChildAt(1)));
		// A member row switches the current sub-user, but the menu stays open (asserted below).
		members.getChildAt(1).performClick();
		assertEquals("1001", User.getCurrentUser().getSubUserID());
		assertTrue(waitFor(() -> "142".equals(value(a, R.id.health_systolic))));
		assertTrue(a.getSlidingMenu().isMenuShowing());
		// a tap on the content left in view closes the menu
		long t = SystemClock.uptimeMillis();
		// A tenth of the screen width lands on the content still in view beside the open right
		// menu.
		int x = a.getResources().getDisplayMetrics().widthPixels / 10;
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 200, 0));
		assertFalse(a.getSlidingMenu().isMenuShowing());
		// Closing the menu keeps the member chosen from it.
		assertEquals("张建国", text(a, R.id.select_user_id));
		// The third row switches again, and a new glucose value must load.
		members.getChildAt(2).performClick();
		assertTrue(waitFor(() -> "6.1".equals(text(a, R.id.health_blood_value))));
	}

	private static String label(View v) {
		return ((TextView) v).getText().toString();
	}
}
