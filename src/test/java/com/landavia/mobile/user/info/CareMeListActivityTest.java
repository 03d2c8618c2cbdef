/*
 * Tests the follower list. Two other accounts add the owner's mobile as a family member, the owner
 * shares with one of them, and twelve views of the record are logged. The test then checks the
 * list, one follower's visits, and removal. It also checks the invite action, which toasts until a
 * device is bound and afterwards shares a link by SMS. Each login replaces the global User state,
 * so every call runs as the account logged in last.
 */
package com.landavia.mobile.user.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.services.LandaviaApi;

import stubserver.Store;
import stubserver.StubServer;

public class CareMeListActivityTest extends LoggedInTest {

	/** The logged-in account adds 张明 as a family member by his mobile, so it follows his record. */
	private static void follow() {
		// Runs as whichever account is logged in. A null result means the server accepted the add.
		assertNull(call(l -> LandaviaApi.addSubAccount("哥哥", "张明", "1", "13800000001", "13800000001", "", "", "", "", "2", 1, l, "1")));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int avatarWidth(ListView list, int pos) {
		ImageView img = list.getAdapter().getView(pos, null, list).findViewById(R.id.friend_image);
		return ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void followersAreListedWithTheirViewsAndCanBeRemoved() throws Exception {
		// A third account is registered, so two accounts can each log in and add the owner.
		assertNull(call(l -> LandaviaApi.userRegister("13600000004", "111111", 1, l, "")));
		login("13600000004", "111111");
		follow();
		login("13900000002", "654321");
		follow();
		login("13800000001", "123456");
		assertNull(call(l -> LandaviaApi.addShare("", "13900000002", 3, l)));
		for (int i = 0; i < 12; i++)
			try (InputStream in = new URL("http://www.healthapp.example/healthRecord?shareID=1&viewUserID=2").openStream()) {
				in.readAllBytes();
			}
		// The twelfth log gets a later time, which that follower's row then shows.
		Store.list("viewLogs").get(11).getAsJsonObject().addProperty("time", "2000000000");
		// the first follower has a photo, which its row shows once downloaded
		Path photo = StubServer.file(new URL(Store.str(Store.userByMobile("13600000004"), "avatarSmall")).getPath());
		Files.createDirectories(photo.getParent());
		try (OutputStream out = Files.newOutputStream(photo)) {
			Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		CareMeListActivity a = Robolectric.buildActivity(CareMeListActivity.class).setup().get();
		ListView list = a.findViewById(R.id.friends_lsit);
		assertTrue(waitFor(() -> list.getCount() == 2));
		assertTrue(waitFor(() -> avatarWidth(list, 0) == 60));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("李华", text(row, R.id.name));
		assertEquals(UtilsMethod.TimeStamp2Date("2000000000") + "查看过我的健康档案", text(row, R.id.time));
		a.findViewById(R.id.tell_firends).performClick();
		assertEquals("请先链接设备,分享更多亲友!", ShadowToast.getTextOfLatestToast());

		row.performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals("2", detail.getStringExtra("userID"));
		CareMeDetailActivity d = Robolectric.buildActivity(CareMeDetailActivity.class, detail).setup().get();
		ListView visits = ((PullToRefreshListView) d.findViewById(R.id.visit_list)).getListView();
		// The visits list loads ten at first. The last-item callback fetches the remaining two of
		// twelve.
		assertTrue(waitFor(() -> visits.getCount() == 10));
		d.onLastItemVisible();
		assertTrue(waitFor(() -> visits.getCount() == 12));
		assertEquals("李华查看了您的健康档案", text(visits.getAdapter().getView(11, null, visits), R.id.content));

		a.findViewById(R.id.head).findViewById(R.id.function).performClick();
		// Row 0 is the follower with the photo. Once its removal is confirmed, only the viewer
		// remains, and its avatar is not the 60-pixel one.
		list.getAdapter().getView(0, null, list).findViewById(R.id.del_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertTrue(waitFor(() -> list.getCount() == 1));
		assertEquals("李华", text(list.getAdapter().getView(0, null, list), R.id.name));
		assertTrue(avatarWidth(list, 0) != 60);

		call(l -> LandaviaApi.operateDevice("", "1", "LX20230001", 9, l));
		// with the user info reloaded, as the app's bind screen does after a bind
		login("13800000001", "123456");
		CareMeListActivity b = Robolectric.buildActivity(CareMeListActivity.class).setup().get();
		// The private share field is read by reflection. The invite is tapped only after its model
		// has been loaded.
		Field share = CareMeListActivity.class.getDeclaredField("share");
		share.setAccessible(true);
		assertTrue(waitFor(() -> {
			try {
				return ((Share) share.get(b)).getShareModel() != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}));
		b.findViewById(R.id.tell_firends).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_to_msg).performClick();
		Intent sms = shadowOf(b).getNextStartedActivity();
		// The body ends with the link built from the bound device code.
		assertTrue(sms.getStringExtra("sms_body").endsWith("http://www.healthapp.example/careMe?product_code=LX20230001"));
	}
}
