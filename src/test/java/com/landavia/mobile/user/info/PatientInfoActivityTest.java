/*
 * Tests the profile screen opened from the main screen's right menu. It covers edits through the
 * editor screens, the gender and birthday pickers, the password change, logout, and a new avatar
 * that goes through the album and crop screens to the server. Each test logs in first. Changes are
 * checked on screen after a pause and resume, and in the stub store's user record. The home field
 * keeps the main screen for the logout check and for reopening.
 */
package com.landavia.mobile.user.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.disease.HistoryActivity;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.login.GuideActivity;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.settings.MyInfoUpdateBase;

import cn.jpush.android.api.JPushInterface;
import stubserver.Store;

public class PatientInfoActivityTest extends LoggedInTest {
	/**
	 * Set by open from HealthActivity.instance right after the right-menu tap.
	 */
	private HealthActivity home;

	/** Logs in and opens "我的资料" from the main screen's right menu. */
	private ActivityController<PatientInfoActivity> open() {
		login("13800000001", "123456");
		Intent intent = fromRightMenu("我的资料");
		home = HealthActivity.instance;
		ActivityController<PatientInfoActivity> c = Robolectric.buildActivity(PatientInfoActivity.class, intent).setup();
		// The screen counts as ready once the loaded name shows.
		assertTrue(waitFor(() -> "张明".equals(text(c.get(), R.id.name))));
		return c;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws Exception {
		// Builds whichever activity the intent names, since each row starts its own editor class.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** Opens the row's editor, lets it load the profile, types the value and saves; the toast it shows. */
	private static String edit(Activity info, int row, int field, String value) throws Exception {
		info.findViewById(row).performClick();
		MyInfoUpdateBase e = (MyInfoUpdateBase) start(shadowOf(info).getNextStartedActivity());
		assertTrue(waitFor(() -> e.name != null));
		((EditText) e.findViewById(field)).setText(value);
		// Reset so the wait returns the answer to this save, not an earlier toast.
		ShadowToast.reset();
		e.findViewById(R.id.head).findViewById(R.id.function).performClick();
		assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void profileEditsComeBackFromTheServer() throws Exception {
		ActivityController<PatientInfoActivity> c = open();
		PatientInfoActivity info = c.get();
		// A name of a single space is refused as empty.
		assertEquals("姓名不能为空", edit(info, R.id.name_layout, R.id.name, " "));
		assertEquals("修改成功", edit(info, R.id.name_layout, R.id.name, "张明明"));
		assertEquals("修改成功", edit(info, R.id.height_layout, R.id.height, "175"));
		assertEquals("修改成功", edit(info, R.id.weight_layout, R.id.weight, "70"));
		assertEquals("修改成功", edit(info, R.id.waistline_layout, R.id.waistline, "85"));
		// An unknown referrer is refused. Once a valid one is saved, the referrer row is hidden.
		assertEquals("推荐人不存在或已填写", edit(info, R.id.refree_layout, R.id.refree, "13000000000"));
		assertEquals("修改成功", edit(info, R.id.refree_layout, R.id.refree, "13900000002"));
		// Pause and resume reload the profile. Height, weight and waist show with two spaces
		// before the unit.
		c.pause().resume();
		assertTrue(waitFor(() -> "张明明".equals(text(info, R.id.name)) && "175  cm".equals(text(info, R.id.height))));
		assertEquals("70  kg", text(info, R.id.weight));
		assertEquals("85  cm", text(info, R.id.waistline));
		assertTrue(waitFor(() -> info.findViewById(R.id.refree_layout).getVisibility() == View.GONE));

		info.findViewById(R.id.sex_layout).performClick();
		ListView genders = ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
		// Row 1 of the gender list is stored as gender 2 and shows as the second option.
		genders.performItemClick(genders.getAdapter().getView(1, null, genders), 1, 0);
		JsonObject u = Store.user("1");
		assertTrue(waitFor(() -> "2".equals(Store.str(u, "gender"))));
		info.findViewById(R.id.birthday_layout).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 2 is stored as 03.
		picker.updateDate(1958, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> "1958-03-05".equals(Store.str(u, "birthday"))));
		// The earlier edits are stored as plain numbers, without units.
		assertEquals("175 70 85", Store.str(u, "height") + " " + Store.str(u, "weight") + " " + Store.str(u, "waistline"));
		c.pause().resume();
		assertTrue(waitFor(() -> "女".equals(text(info, R.id.sex)) && "1958-03-05".equals(text(info, R.id.birthday))));

		info.findViewById(R.id.history_layout).performClick();
		assertEquals(HistoryActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		info.findViewById(R.id.head).findViewById(R.id.left).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void passwordChangeLetsOnlyTheNewOneIn() throws Exception {
		PatientInfoActivity info = open().get();
		info.findViewById(R.id.pwd_layout).performClick();
		Activity pwd = start(shadowOf(info).getNextStartedActivityForResult().intent);
		// Tries in order: an empty old password, a new one equal to the old, a wrong old one, and
		// then a valid change, which closes the screen.
		String[][] tries = { { "", "abcdef", "请输入原密码" }, { "123456", "123456", "新密码不能与原密码相同" },
				{ "111111", "abcdef", "原密码错误" }, { "123456", "abcdef", "修改密码成功" } };
		for (String[] t : tries) {
			((EditText) pwd.findViewById(R.id.setting_old_pwd)).setText(t[0]);
			((EditText) pwd.findViewById(R.id.setting_new_pwd)).setText(t[1]);
			pwd.findViewById(R.id.setting_pwd_head).findViewById(R.id.function).performClick();
			assertTrue(t[2], waitFor(() -> t[2].equals(ShadowToast.getTextOfLatestToast())));
		}
		assertTrue(pwd.isFinishing());
		// Afterwards the login call refuses the old password and accepts the new one.
		assertEquals("密码错误", call(l -> LandaviaApi.login("13800000001", "123456", "2", 1, l)));
		assertNull(call(l -> LandaviaApi.login("13800000001", "abcdef", "2", 1, l)));
	}

	@Test
	public void logoutReturnsToTheGuide() {
		PatientInfoActivity info = open().get();
		// Logout finishes both the profile and main screens, starts the guide, clears the push
		// alias, and makes the server reject the token.
		info.findViewById(R.id.logout).performClick();
		assertTrue(waitFor(() -> info.isFinishing()));
		assertEquals(GuideActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertEquals("", JPushInterface.alias);
		assertEquals("登录已失效,请重新登录", call(l -> LandaviaApi.getUserInfo(User.getId(), 2, l)));
	}

	@Test
	public void newAvatarIsUploadedAndShown() throws Exception {
		ActivityController<PatientInfoActivity> c = open();
		PatientInfoActivity info = c.get();
		ImageView photo = info.findViewById(R.id.user_photo);
		// With storage removed, the tap only toasts. The source dialog appears once it is mounted
		// again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		photo.performClick();
		assertEquals(info.getString(R.string.nosdcard), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		photo.performClick();
		ListView sources = ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
		assertEquals("手机相册", sources.getAdapter().getItem(0));
		sources.performItemClick(null, 0, 0);
		Intent album = shadowOf(info).getNextStartedActivity();
		// The album is a chooser wrapping a pick intent, and the crop receives the picked URI as
		// its data.
		assertEquals(Intent.ACTION_PICK, ((Intent) album.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// A red 200-pixel square makes the shown bitmap identifiable by its size and centre pixel.
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		assertEquals(200, shown.getWidth());
		assertEquals(Color.RED, shown.getPixel(100, 100));

		// The crop is saved under media on the card. Its bytes must match what the server serves
		// at avatarBig, begin with the JPEG start marker, and decode to 200 wide.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "media").listFiles();
		byte[] sent = Files.readAllBytes(saved[0].toPath());
		URL avatar = new URL(Store.str(Store.user("1"), "avatarBig"));
		// served gives null until the upload lands, and Arrays.equals with null is false, so the
		// wait keeps polling.
		assertTrue(waitFor(() -> Arrays.equals(sent, served(avatar))));
		assertEquals(0xFF, sent[0] & 0xFF);
		assertEquals(0xD8, sent[1] & 0xFF);
		assertEquals(200, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
		// closed and opened again in the same session, the screen shows the uploaded photo
		c.pause().stop().destroy();
		// Reopened from the same main screen, not a new one.
		ImageView again = Robolectric.buildActivity(PatientInfoActivity.class, fromRightMenu(home, "我的资料")).setup().get()
				.findViewById(R.id.user_photo);
		assertTrue(waitFor(() -> again.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth() == 200));
	}

	/** The file at this URL, or null while the server has none. */
	private static byte[] served(URL url) {
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}
}
