/*
 * Links a meter to the logged-in account and unlinks it again. LinkSunDeviceActivity lists the
 * meter; a tap and a confirmation start CaptureDviceActivity for a result, and the scanned serial
 * is sent back as "deviceSN". An invalid serial is refused and the row stays unlinked. A valid
 * serial links the row and sets the user's bind flag. UnBingDeviceActivity, opened from the linked
 * row, shows the serial and a 500-pixel QR code, and unlinks after a confirmation, which clears
 * the meter's userID in the Store.
 */
package com.landavia.mobile.user.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.ZXing.CaptureDviceActivity;
import com.landavia.mobile.user.info.LoggedInTest;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.settings.UnBingDeviceActivity;

import stubserver.Store;

public class LinkSunDeviceActivityTest extends LoggedInTest {

	/**
	 * Returns the first row's link label, or "" while the list is empty, so polling during a
	 * reload never asks the adapter for a missing row.
	 */
	private static String state(ListView list) {
		return list.getAdapter().getCount() == 0 ? "" : ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_link_state)).getText().toString();
	}

	/** Taps the meter's row, confirms the scan and returns the scanner's answer as CaptureDviceActivity does. */
	private static void scan(ActivityController<LinkSunDeviceActivity> c, ListView list, String code) {
		// The click is given a newly built view for row 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		// The scanner must be started for a result, and the intent is taken from that queue.
		Intent scanner = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals(CaptureDviceActivity.class.getName(), scanner.getComponent().getClassName());
		// Pausing before the result is delivered and resuming after follows the lifecycle of a
		// screen covered by the scanner. The resume is what triggers the list reload.
		c.pause();
		shadowOf(c.get()).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("deviceSN", code));
		c.resume();
	}

	@Test
	public void meterIsLinkedThenUnlinkedAndItsQrCodeShown() {
		login("13800000001", "123456");
		ActivityController<LinkSunDeviceActivity> c = Robolectric.buildActivity(LinkSunDeviceActivity.class).setup();
		ListView list = ((PullToRefreshListView) c.get().findViewById(R.id.divice_list)).getListView();
		assertTrue(waitFor(() -> "未链接".equals(state(list))));
		// The invalid serial is tried first, so the valid scan below starts from an unlinked row.
		scan(c, list, "LX99999999");
		// the list reloads on resume: the next tap waits for its row
		assertTrue(waitFor(() -> "设备号无效".equals(ShadowToast.getTextOfLatestToast()) && "未链接".equals(state(list))));
		scan(c, list, "LX20230001");
		// Both the row label and the User flag are polled, since either may update last.
		assertTrue(waitFor(() -> "已链接".equals(state(list)) && User.getInfo().getHasBindDevice()));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("测个血糖体验一下吧!"));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = shadowOf(c.get()).getNextStartedActivity();
		UnBingDeviceActivity u = Robolectric.buildActivity(UnBingDeviceActivity.class, open).setup().get();
		assertEquals("LX20230001", ((TextView) u.findViewById(R.id.product_sb)).getText().toString());
		u.findViewById(R.id.product_er).performClick();
		ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_show);
		assertEquals(500, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
		ShadowDialog.getLatestDialog().findViewById(R.id.vrcode_cancel).performClick();
		// The toolbar's function button opens a confirmation dialog, and confirming it performs
		// the unlink.
		u.findViewById(R.id.toolbar).findViewById(R.id.function).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertTrue(waitFor(() -> u.isFinishing()));
		assertFalse(User.getInfo().getHasBindDevice());
		// Unlinking leaves the meter in the Store with an empty userID.
		assertEquals("", Store.str(Store.find("meters", "deviceSN", "LX20230001"), "userID"));
		// Pausing and resuming triggers the list reload that shows the meter unlinked again.
		c.pause().resume();
		assertTrue(waitFor(() -> "未链接".equals(state(list))));
	}
}
