/*
 * Follows a logged-in user from the agents list into a chat. The list loaded from the stub server
 * shows two contacts, each with a last message, and the first with an unread marker. Tapping that
 * contact clears the marker, marks the chat read on the server and opens the chat screen with the
 * peer's ID. In the chat a typed message and a recorded voice note are each sent and appended, and
 * finally the customer-service link opens the help screen.
 */
package com.landavia.mobile.user.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.mobile.serviceonline.HelpActivity;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.doctor.service.ChatTestBase;
import com.landavia.mobile.user.models.Suggest;

import stubserver.Store;

public class MessageRightAcitivityTest extends ChatTestBase {

	private static TextView cell(ListView lv, int pos, int id) {
		// Builds a fresh row through the adapter, so each read reflects the adapter's current
		// data.
		return (TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id);
	}

	@Test
	public void agentsListThenChatWithTextAndVoice() throws Exception {
		login("13800000001", "123456");
		MessageRightAcitivity m = Robolectric.buildActivity(MessageRightAcitivity.class).setup().get();
		ListView contacts = ((PullToRefreshListView) m.findViewById(R.id.doctor_suggest_list)).getListView();
		assertTrue(waitFor(() -> contacts.getCount() == 2));
		assertEquals("周强", cell(contacts, 0, R.id.doctor_name_by_say).getText().toString());
		assertEquals("您好,新一批试纸已到货", cell(contacts, 0, R.id.doctor_content_by_say).getText().toString());
		// Before it is opened, row 0 carries a left drawable on its date text.
		assertNotNull(cell(contacts, 0, R.id.doctor_date_by_say).getCompoundDrawables()[0]);
		assertEquals("还有半盒", cell(contacts, 1, R.id.doctor_content_by_say).getText().toString());

		contacts.performItemClick(null, 0, 0);
		// Tapping the row removes that drawable at once.
		assertNull(cell(contacts, 0, R.id.doctor_date_by_say).getCompoundDrawables()[0]);
		Intent open = shadowOf(m).getNextStartedActivity();
		assertEquals(MessageToUserActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("201", open.getStringExtra("doctorID"));
		// The stored chat's read flag has to turn to "1".
		assertTrue(waitFor(() -> "1".equals(Store.str(Store.find("chats", "peer", "201"), "read"))));

		ActivityController<MessageToUserActivity> c = Robolectric.buildActivity(MessageToUserActivity.class, open).setup();
		MessageToUserActivity chat = c.get();
		assertEquals("周强", ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
		ListView lv = ((PullToRefreshListView) chat.findViewById(R.id.chat_view)).getListView();
		// The chat opens with the one message already stored.
		assertTrue(waitFor(() -> lv.getCount() == 1));
		((TextView) chat.findViewById(R.id.et_sendmessage)).setText("还要两盒试纸");
		chat.findViewById(R.id.btn_send).performClick();
		assertTrue(waitFor(() -> lv.getCount() == 2));
		assertEquals("还要两盒试纸", ((Suggest) lv.getAdapter().getItem(1)).getContent());
		assertEquals("还要两盒试纸", cell(lv, 1, R.id.show_users_message).getText().toString());

		File amr = recordVoice(chat);
		// The voice note is appended and its local file deleted once it has been sent.
		assertTrue(waitFor(() -> lv.getCount() == 3 && !amr.exists()));
		Suggest voice = (Suggest) lv.getAdapter().getItem(2);
		assertEquals("2", voice.getType());
		assertEquals("2004", voice.getDuration());
		assertTrue(voice.getUrl().endsWith(".amr"));
		// The chat is torn down before the list screen is used again.
		c.pause().stop().destroy();

		m.findViewById(R.id.txt_customer).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}
}
