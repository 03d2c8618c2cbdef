/*
 * Exercises the share screen end to end against the stub server. Logged in as the first account,
 * it adds a family member and shares with two mobiles, then deletes one share. It then switches
 * the screen to that member and shares the member's record. Next it logs in as a recipient, opens
 * the store tab and clicks the first record. Finally it checks the page the resulting intent opens
 * and the view log kept in Store.
 */
package com.landavia.mobile.user.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.info.LoggedInTest;
import com.landavia.mobile.user.models.FavoritesModel;
import com.landavia.mobile.user.models.ShareModel;
import com.landavia.mobile.user.services.LandaviaApi;

import stubserver.Store;

public class ShareHealthRecordActivityTest extends LoggedInTest {

	/** The member picker among the windows added to the window manager, or null. */
	private static ListView picker() {
		// The picker is its own window, so the activity's findViewById cannot reach it. Every
		// window added to the window manager is searched, and the first one holding
		// list_order_type wins.
		for (View w : WindowManagerGlobal.getInstance().getWindowViews())
			if (w.findViewById(R.id.list_order_type) != null)
				return w.findViewById(R.id.list_order_type);
		return null;
	}

	@Test
	public void sharedRecordShowsUpForTheOtherAccountAndItsViewIsLogged() throws Exception {
		login("13800000001", "123456");
		// Creates the member that the user picker later offers as its second entry, and that the
		// recipient later sees as the second shared record.
		assertNull(call(l -> LandaviaApi.addSubAccount("父亲", "张建国", "1", "", "M0001", "", "", "", "", "2", 1, l, "0")));
		ShareHealthRecordActivity a = Robolectric.buildActivity(ShareHealthRecordActivity.class).setup().get();
		GridView grid = a.findViewById(R.id.share_health_gridview);
		View add = a.findViewById(R.id.share_health_head).findViewById(R.id.function);
		add.performClick();
		// With the mobile field still empty, a tap only gives this prompt and adds no tile.
		assertEquals("请输入新联账号!", ShadowToast.getTextOfLatestToast());
		EditText mobile = a.findViewById(R.id.share_health_edittext);
		for (String m : new String[] { "13900000002", "13700000003" }) {
			// The count is taken before each add, so the wait proves each mobile added exactly one
			// tile. The grid fills only when the server has answered.
			int before = grid.getCount();
			mobile.setText(m);
			add.performClick();
			assertTrue(waitFor(() -> grid.getCount() == before + 1));
		}
		assertEquals("添加分享成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("体验用户", ((ShareModel) grid.getAdapter().getItem(1)).getUserName());
		View tile = grid.getAdapter().getView(1, null, grid);
		// Long-press tile 1 first, then tap the del control of that same tile view; the wait below
		// confirms one share is left.
		grid.getOnItemLongClickListener().onItemLongClick(grid, tile, 1, 1);
		tile.findViewById(R.id.del).performClick();
		assertTrue(waitFor(() -> grid.getCount() == 1));
		assertEquals("李华", ((ShareModel) grid.getAdapter().getItem(0)).getUserName());

		// The click is retried until the picker window appears, since it may not open at first.
		// The null check stops a second click while a picker already shows.
		assertTrue(waitFor(() -> {
			if (picker() == null)
				a.findViewById(R.id.health_select_user).performClick();
			return picker() != null;
		}));
		ListView picker = picker();
		// Two entries: the logged-in account and the member added above.
		assertEquals(2, picker.getCount());
		picker.getAdapter().getView(1, null, picker).findViewById(R.id.show_type).performClick();
		assertEquals("张建国", ((Button) a.findViewById(R.id.health_select_user)).getText().toString());
		// Shares are listed per selected person, so picking the member empties the grid before the
		// member's own share is added.
		assertTrue(waitFor(() -> grid.getCount() == 0));
		mobile.setText("13900000002");
		add.performClick();
		assertTrue(waitFor(() -> grid.getCount() == 1));

		// Logs in as the first mobile shared with; it received the account's share and the
		// member's.
		login("13900000002", "654321");
		ShareHealthRecordActivity b = Robolectric.buildActivity(ShareHealthRecordActivity.class).setup().get();
		b.findViewById(R.id.store).performClick();
		GridView store = b.findViewById(R.id.share_health_gridview);
		// The same grid served the share tab, so the item type is checked too: a count of 2 alone
		// could still be share tiles.
		assertTrue(waitFor(() -> store.getCount() == 2 && store.getAdapter().getItem(0) instanceof FavoritesModel));
		assertEquals("张明", ((FavoritesModel) store.getAdapter().getItem(0)).getUserName());
		assertEquals("张建国", ((FavoritesModel) store.getAdapter().getItem(1)).getUserName());
		store.performItemClick(store.getAdapter().getView(0, null, store), 0, 0);
		// Robolectric only records the started intent, so the test builds the target activity from
		// it by hand.
		Intent open = shadowOf(b).getNextStartedActivity();
		assertEquals("张明的健康档案", open.getStringExtra("text"));
		AlipayActivity page = Robolectric.buildActivity(AlipayActivity.class, open).setup().get();
		assertEquals("张明的健康档案", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
		String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertEquals(open.getStringExtra("url"), url);
		// Fetches the page from the stub server to check its content, since the web view renders
		// nothing here.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("张明的健康档案"));
		}
		assertEquals(1, Store.list("viewLogs").size());
		assertEquals("2", Store.str(Store.list("viewLogs").get(0).getAsJsonObject(), "viewerID"));
	}
}
