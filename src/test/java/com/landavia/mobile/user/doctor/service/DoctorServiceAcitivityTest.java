/*
 * Tests the list of doctors on DoctorServiceAcitivity. Each row shows the doctor's last message,
 * with an unread mark drawn as the date's left drawable, and opening a chat clears the server's
 * unread flag. unreadOf reads that flag from the stub store. The second test starts the screen
 * from a push intent that names a doctor.
 */
package com.landavia.mobile.user.doctor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.google.gson.JsonElement;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.mobile.user.R;

import stubserver.Store;

public class DoctorServiceAcitivityTest extends ChatTestBase {

	private static ListView doctors(DoctorServiceAcitivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.doctor_suggest_list)).getListView();
	}

	private static TextView cell(ListView lv, int pos, int id) {
		return (TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id);
	}

	private static boolean unreadOf(String doctorId) {
		// Matches a chat with this peer, userID "1" and read "0" by comparing the three fields
		// joined together.
		for (JsonElement e : Store.list("chats"))
			if ((doctorId + "1" + "0").equals(Store.str(e.getAsJsonObject(), "peer") + Store.str(e.getAsJsonObject(), "userID")
					+ Store.str(e.getAsJsonObject(), "read")))
				return true;
		return false;
	}

	@Test
	public void doctorsShowLastMessageAndUnreadMarkUntilOpened() {
		login("13800000001", "123456");
		DoctorServiceAcitivity a = Robolectric.buildActivity(DoctorServiceAcitivity.class).setup().get();
		ListView lv = doctors(a);
		assertTrue(waitFor(() -> lv.getCount() == 2));
		assertEquals("王建国", cell(lv, 0, R.id.doctor_name_by_say).getText().toString());
		assertEquals("记得按时服药", cell(lv, 0, R.id.doctor_content_by_say).getText().toString());
		// The unread mark is present for doctor 0 and absent for doctor 1.
		assertNotNull(cell(lv, 0, R.id.doctor_date_by_say).getCompoundDrawables()[0]);
		assertEquals("谢谢", cell(lv, 1, R.id.doctor_content_by_say).getText().toString());
		assertNull(cell(lv, 1, R.id.doctor_date_by_say).getCompoundDrawables()[0]);

		lv.performItemClick(null, 0, 0);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(DoctorAdviceToUserActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("101", chat.getStringExtra("doctorID"));
		assertEquals("王建国", chat.getStringExtra("name"));
		assertEquals("1", chat.getStringExtra("platform"));
		// Tapping the row marks the doctor's messages read on the server, but the mark disappears
		// only after the list is refreshed.
		assertTrue(waitFor(() -> !unreadOf("101")));
		((PullToRefreshListView) a.findViewById(R.id.doctor_suggest_list)).aotoRefresh();
		assertTrue(waitFor(() -> lv.getCount() == 2
				&& cell(lv, 0, R.id.doctor_date_by_say).getCompoundDrawables()[0] == null));
	}

	@Test
	public void pushOpensTheNamedDoctorsChatOnly() {
		login("13800000001", "123456");
		Intent push = new Intent().putExtra("doctorID", "999").putExtra("platform", "1");
		DoctorServiceAcitivity a = Robolectric.buildActivity(DoctorServiceAcitivity.class, push).setup().get();
		// A push for a doctor who is not in the list still loads the list but starts no chat.
		assertTrue(waitFor(() -> doctors(a).getCount() == 2));
		assertNull(shadowOf(a).getNextStartedActivity());

		push = new Intent().putExtra("doctorID", "102").putExtra("platform", "2");
		DoctorServiceAcitivity b = Robolectric.buildActivity(DoctorServiceAcitivity.class, push).setup().get();
		// A push for a listed doctor opens that doctor's chat once the list has loaded, taking the
		// name from the list.
		assertTrue(waitFor(() -> shadowOf(b).peekNextStartedActivity() != null));
		Intent chat = shadowOf(b).getNextStartedActivity();
		assertEquals("102", chat.getStringExtra("doctorID"));
		assertEquals("李秀英", chat.getStringExtra("name"));
		assertTrue(waitFor(() -> !unreadOf("102")));
		assertEquals(View.GONE, b.findViewById(R.id.doctor_suggest_list_null_show).getVisibility());
	}
}
