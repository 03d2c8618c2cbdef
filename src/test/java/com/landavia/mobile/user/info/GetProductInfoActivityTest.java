package com.landavia.mobile.user.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.services.LandaviaApi;

import stubserver.Store;

public class GetProductInfoActivityTest extends LoggedInTest {

	/** Links the meter to the logged-in user through the app's own call. */
	static void bind(String sn) {
		final boolean[] done = new boolean[1];
		LandaviaApi.operateDevice("", "1", sn, 9, new NetworkListener() {
			public void onDao(int id, JSONObject json) {
			}

			public void onComplete(int id) {
				done[0] = true;
			}

			public void onError(int id, int code, String msg) {
			}
		});
		assertTrue(waitFor(() -> done[0]));
	}

	private GetProductInfoActivity submit(String name, String phone) {
		Intent intent = new Intent().putExtra("id", "LX20230001").putExtra("uid", "1");
		GetProductInfoActivity a = Robolectric.buildActivity(GetProductInfoActivity.class, intent).setup().get();
		((EditText) a.findViewById(R.id.name)).setText(name);
		((EditText) a.findViewById(R.id.phone)).setText(phone);
		a.findViewById(R.id.summit).performClick();
		return a;
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? "" : ((TextView) d.findViewById(R.id.dialog_context)).getText().toString();
	}

	@Test
	public void freeProductIsClaimedOncePerMeter() {
		login("13800000001", "123456");
		submit("张明", "13800000001");
		assertTrue(waitFor(() -> dialogText().equals("请先链接设备再领取")));
		bind("LX20230001");
		submit("", "13800000001");
		assertEquals("请输入您的姓名", ShadowToast.getTextOfLatestToast());
		submit("张明", "1380000000");
		assertEquals("请输入正确的号码", ShadowToast.getTextOfLatestToast());
		GetProductInfoActivity a = submit("张明", "13800000001");
		assertTrue(waitFor(() -> dialogText().equals("您已成功申请,我们会尽快与你联系")));
		assertFalse(a.findViewById(R.id.summit).isClickable());
		assertEquals("13800000001", Store.str(Store.list("freeClaims").get(0).getAsJsonObject(), "phone"));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertTrue(a.isFinishing());
		submit("张明", "13900000002");
		assertTrue(waitFor(() -> dialogText().equals("该设备已领取过")));
		assertEquals(1, Store.list("freeClaims").size());
	}
}
