/*
 * Checks the member list screen and the birthday editor against the stub server's Store. The
 * screen has two lists: the user's members, and accounts that added the user as a relative but are
 * not members yet, which can be invited. The main test builds its data through LandaviaApi,
 * switching between accounts with the inherited login and call helpers, and sets avatars by
 * writing into Store. It then drives FriendListActivity through choosing the current member,
 * editing, deleting and inviting. After the other account accepts the invitation, that account
 * must appear as a member.
 */
package com.landavia.mobile.user.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.info.LoggedInTest;
import com.landavia.mobile.user.info.UpdateFriendBirthdayActivity;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;

import stubserver.Store;
import stubserver.StubServer;

public class FriendListActivityTest extends LoggedInTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A served square PNG of this size, as an uploaded avatar would be. */
	private static String avatar(int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		// The value StubServer.save returns is what gets stored as a member's subUserAvatar;
		// putting the size in the name keeps the two avatars apart.
		return StubServer.save("avatar" + size + ".png", out.toByteArray());
	}

	private static int avatarWidth(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// The width of the loaded bitmap tells which avatar reached the row, 30 or 40.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.friend_image)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void birthdaySavedWithNoDatePickedIsEmpty() {
		UpdateFriendBirthdayActivity b = Robolectric.buildActivity(UpdateFriendBirthdayActivity.class).setup().get();
		b.findViewById(R.id.function).performClick();
		// With no date picked, the result carries an empty birthday string.
		assertEquals("", shadowOf(b).getResultIntent().getStringExtra("birthday"));
	}

	@Test
	public void membersAreSwitchedRemovedAndASuggestedRelativeIsInvited() throws Exception {
		assertNull(call(l -> LandaviaApi.userRegister("13600000004", "111111", 1, l, "")));
		login("13600000004", "111111");
		// The new account adds the main user as a relative by mobile, which is what puts it in the
		// main user's suggestion list.
		assertNull(call(l -> LandaviaApi.addSubAccount("哥哥", "张明", "1", "13800000001", "13800000001", "", "", "", "", "2", 1, l, "1")));
		login("13800000001", "123456");
		assertNull(call(l -> LandaviaApi.addSubAccount("父亲", "张建国", "1", "", "M0001", "", "170", "68", "85", "2", 1, l, "0")));
		assertNull(call(l -> LandaviaApi.addSubAccount("母亲", "王秀兰", "2", "", "M0002", "", "158", "55", "78", "2", 1, l, "0")));
		// Avatars are set on the stored members, found by their meter codes, without any upload.
		Store.find("subUsers", "deviceSN", "M0001").addProperty("subUserAvatar", avatar(30));
		Store.find("subUsers", "deviceSN", "M0002").addProperty("subUserAvatar", avatar(40));

		FriendListActivity a = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		ListView members = a.findViewById(R.id.friends_lsit), others = a.findViewById(R.id.not_add_friends_lsit);
		assertTrue(waitFor(() -> members.getCount() == 2 && others.getCount() == 1));
		// Each row must show its own avatar: 30 for the first member and 40 for the second.
		assertTrue(waitFor(() -> avatarWidth(members, 0) == 30 && avatarWidth(members, 1) == 40));
		assertEquals("13600000004", text(others.getAdapter().getView(0, null, others), R.id.name));
		// Row 1 is drawn into the view built for row 0, so the click must pick the second member,
		// not the data the view first held.
		View recycled = members.getAdapter().getView(0, null, members);
		members.getAdapter().getView(1, recycled, members).performClick();
		assertEquals("王秀兰", User.getCurrentUser().getSubUserName());
		// Picking a member makes it the current user, sends the android.update.data broadcast and
		// finishes the screen.
		assertEquals("android.update.data", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(a.isFinishing());

		FriendListActivity b = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		ListView list = b.findViewById(R.id.friends_lsit), invite = b.findViewById(R.id.not_add_friends_lsit);
		assertTrue(waitFor(() -> list.getCount() == 2 && invite.getCount() == 1));
		b.findViewById(R.id.head).findViewById(R.id.function).performClick();
		// a member added by meter is edited with the meter as his account
		list.getAdapter().getView(0, null, list).findViewById(R.id.edit_btn).performClick();
		AddFriendActivity edit = Robolectric.buildActivity(AddFriendActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
		assertEquals("M0001", text(edit.findViewById(R.id.add_scrollview), R.id.phone_or_device));
		// Saving with nothing changed still reaches the server and reports the modification toast.
		edit.findViewById(R.id.function).performClick();
		assertTrue(waitFor(() -> "亲友信息修改成功".equals(ShadowToast.getTextOfLatestToast())));
		list.getAdapter().getView(0, null, list).findViewById(R.id.del_btn).performClick();
		// Deletion goes through the dialog's confirm button, after which only the second member
		// remains.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertTrue(waitFor(() -> list.getCount() == 1));
		assertEquals("王秀兰", text(list.getAdapter().getView(0, null, list), R.id.name));

		Button add = invite.getAdapter().getView(0, null, invite).findViewById(R.id.add_friend);
		add.performClick();
		assertTrue(waitFor(() -> "您的邀请已发送".equals(ShadowToast.getTextOfLatestToast())));
		// The suggestion stays listed, and its button now shows the in-request label.
		assertTrue(waitFor(() -> invite.getCount() == 1 && "请求中".equals(text(invite.getAdapter().getView(0, null, invite), R.id.add_friend))));
		// A second click on the same row is refused with the already-sent toast.
		add.performClick();
		assertTrue(waitFor(() -> "您已发送过邀请".equals(ShadowToast.getTextOfLatestToast())));

		login("13600000004", "111111");
		// The invited account accepts; the main user's next list then holds it as the second
		// member, with no suggestions left.
		assertNull(call(l -> LandaviaApi.AgreeOrCancelAddedRelative(1, l, "1", "1")));
		login("13800000001", "123456");
		FriendListActivity c = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		ListView after = c.findViewById(R.id.friends_lsit), none = c.findViewById(R.id.not_add_friends_lsit);
		assertTrue(waitFor(() -> after.getCount() == 2 && none.getCount() == 0));
		assertEquals("13600000004", text(after.getAdapter().getView(1, null, after), R.id.name));
	}

	@Test
	public void aRecycledSuggestionRowInvitesItsOwnRelative() {
		for (String mobile : new String[] { "13600000004", "13600000005" }) {
			assertNull(call(l -> LandaviaApi.userRegister(mobile, "111111", 1, l, "")));
			login(mobile, "111111");
			assertNull(call(l -> LandaviaApi.addSubAccount("哥哥", "张明", "1", "13800000001", "13800000001", "", "", "", "", "2", 1, l, "1")));
		}
		login("13800000001", "123456");
		FriendListActivity a = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		ListView others = a.findViewById(R.id.not_add_friends_lsit);
		assertTrue(waitFor(() -> others.getCount() == 2));
		// Row 1 is drawn into row 0's view; the stored request's toID must be the userID of the
		// account shown in that recycled row.
		View row = others.getAdapter().getView(1, others.getAdapter().getView(0, null, others), others);
		row.findViewById(R.id.add_friend).performClick();
		assertTrue(waitFor(() -> "您的邀请已发送".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(Store.str(Store.userByAccount(text(row, R.id.name)), "userID"),
				Store.str(Store.list("relativeRequests").get(0).getAsJsonObject(), "toID"));
	}

	@Test
	public void failedListsTakeTheLoadingDialogAway() {
		login("13800000001", "123456");
		// With the token replaced, the lists fail with the expired-login toast, and the dialog
		// with id 15 must be gone afterwards.
		User.setToken("expired");
		FriendListActivity a = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		assertTrue(waitFor(() -> "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(waitFor(() -> shadowOf(a).getDialogById(15) == null));
	}
}
