/*
 * Tests the free-product claim form reached from the main screen's right menu. It covers the
 * form's input checks, the bound-device requirement, the claim the stub server stores, and the
 * refusal of a second claim for the same device. Input errors appear as toasts and server answers
 * as a dialog. submit opens a fresh screen on every call.
 */
package com.landavia.mobile.user.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.services.LandaviaApi;

import stubserver.Store;

public class GetProductInfoActivityTest extends LoggedInTest {

	/** Opens "免费领取" from the right menu, fills the form and submits it. */
	private GetProductInfoActivity submit(String name, String phone) {
		Intent intent = fromRightMenu("免费领取");
		GetProductInfoActivity a = Robolectric.buildActivity(GetProductInfoActivity.class, intent).setup().get();
		((EditText) a.findViewById(R.id.name)).setText(name);
		((EditText) a.findViewById(R.id.phone)).setText(phone);
		a.findViewById(R.id.summit).performClick();
		return a;
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns an empty string while no dialog exists, so the waits keep polling.
		return d == null ? "" : ((TextView) d.findViewById(R.id.dialog_context)).getText().toString();
	}

	@Test
	public void freeProductIsClaimedOncePerMeter() {
		login("13800000001", "123456");
		submit("张明", "13800000001");
		assertTrue(waitFor(() -> dialogText().equals("请先链接设备再领取")));
		// A device is bound, then the login is repeated so the form sees the bind.
		call(l -> LandaviaApi.operateDevice("", "1", "LX20230001", 9, l));
		login("13800000001", "123456");
		submit("", "13800000001");
		assertEquals("请输入您的姓名", ShadowToast.getTextOfLatestToast());
		submit("张明", "1380000000");
		assertEquals("请输入正确的号码", ShadowToast.getTextOfLatestToast());
		GetProductInfoActivity a = submit("张明", "13800000001");
		assertTrue(waitFor(() -> dialogText().equals("您已成功申请,我们会尽快与你联系")));
		assertFalse(a.findViewById(R.id.summit).isClickable());
		JsonObject claim = Store.list("freeClaims").get(0).getAsJsonObject();
		// The stored claim holds the device code, user id and phone.
		assertEquals("LX20230001 1 13800000001", Store.str(claim, "id") + " " + Store.str(claim, "uid") + " " + Store.str(claim, "phone"));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertTrue(a.isFinishing());
		// Another phone on the same device is refused, and the store still holds one claim.
		submit("张明", "13900000002");
		assertTrue(waitFor(() -> dialogText().equals("该设备已领取过")));
		assertEquals(1, Store.list("freeClaims").size());
	}
}
