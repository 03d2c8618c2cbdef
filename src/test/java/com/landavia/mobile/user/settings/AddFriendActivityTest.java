/*
 * Drives the add/edit-member form end to end under Robolectric. It logs in through LandaviaApi,
 * opens AddFriendActivity, steps through its child editor activities and popup menu, feeds the QR
 * scanner synthetic camera frames, saves, and then reads the member list back from the server.
 * Network answers are awaited through call, which turns the listener callbacks into a returned
 * JSON root. Child screens are built with follow from the intent the form started for result, and
 * their result is fed back with back. The two must be paired in that order, because follow only
 * peeks at the started intent while back consumes it. login and userInfo are public static and
 * leave User holding the user id, info and current sub-user.
 */
package com.landavia.mobile.user.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.ZXing.CaptureDviceActivity;
import com.landavia.mobile.user.info.UpdateFriendHeightActivity;
import com.landavia.mobile.user.info.UpdateFriendNameActivity;
import com.landavia.mobile.user.info.UpdateFriendRelationActivity;
import com.landavia.mobile.user.info.UpdateFriendWeightActivity;
import com.landavia.mobile.user.models.SubUserModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;

public class AddFriendActivityTest extends AppTest {

	/** Makes the call and returns its answer's root once it is done (null after an error). */
	private static JSONObject call(Consumer<NetworkListener> api) {
		// One-element arrays let the anonymous listener store results that this method reads once
		// the wait is over.
		JSONObject[] root = new JSONObject[1];
		boolean[] done = new boolean[1];
		api.accept(new NetworkListener() {
			public void onDao(int id, JSONObject json) { root[0] = json; }
			// An error only sets done, so root stays null and the method returns null.
			public void onError(int id, int code, String msg) { done[0] = true; }
			public void onComplete(int id) { done[0] = true; }
		});
		assertTrue(waitFor(() -> done[0]));
		return root[0];
	}

	/** Logs in as SplashActivity does (mobile "" = the demo account). */
	public static void login(String mobile, String password) {
		// An empty mobile selects login type "1", anything else "2"; the parsed user id is stored
		// first because userInfo reads it back through User.getId().
		User.setUserID(JsonToModel.getUserID(call(l -> LandaviaApi.login(mobile, password, mobile.isEmpty() ? "1" : "2", 1, l))).getUserID());
		userInfo();
	}

	public static void userInfo() {
		// Request id 2; the parsed info goes into User, and a sub-user built from it becomes the
		// current user, so this must run after the user id is set.
		User.setInfo(JsonToModel.getUserInfo(call(l -> LandaviaApi.getUserInfo(User.getId(), 2, l))));
		User.setCurrentUser(User.createSubUser(RuntimeEnvironment.getApplication()));
	}

	private static List<SubUserModel> members() {
		// Fetches the logged-in user's member list with request id 3; login must have run first so
		// User.getId() is set.
		return JsonToModel.subUserList(call(l -> LandaviaApi.subUserList(User.getId(), "1", 3, l)));
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// peekNextStartedActivityForResult leaves the entry in place so back can still take it;
		// the class-name assert fails before a wrong child is built.
		Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), i.getComponent().getClassName());
		// setup runs the child through create, start and resume with the form's intent, so the
		// child sees the extras the form put in.
		return Robolectric.buildActivity(type, i).setup().get();
	}

	private static void back(Activity from, Activity child) {
		// The child must already have finished itself, for example after its save button was
		// clicked.
		assertTrue(child.isFinishing());
		// getNextStartedActivityForResult removes the pending entry so the next follow sees a
		// fresh one; its request code and the child's result code and intent are delivered to the
		// form's onActivityResult.
		IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).callOnActivityResult(r.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Opens the row's editor, types the value and saves it back into the form. */
	private static void edit(AddFriendActivity form, int row, Class<? extends Activity> editor, int field, String value) {
		// Row 0 means the editor was already started another way, as addPhone does through the
		// popup menu, so no row is clicked.
		if (row != 0)
			form.findViewById(row).performClick();
		Activity child = follow(form, editor);
		((TextView) child.findViewById(field)).setText(value);
		// R.id.function is the child's save button; back then checks that the child finished.
		child.findViewById(R.id.function).performClick();
		back(form, child);
	}

	private static void choose(AddFriendActivity form, int item) {
		form.findViewById(R.id.device_layout).performClick();
		// The device row opens a popup window, and the item id picks the entry inside its content
		// view.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	/** The camera's preview frame (NV21, 640x480) showing this text as a QR code, or nothing. */
	private static byte[] frame(String text) throws Exception {
		// NV21 is a full luma plane of 640*480 = 307200 bytes followed by half as many chroma
		// bytes, so the array holds 460800 bytes; filling with 0xff makes the image white.
		byte[] yuv = new byte[640 * 480 * 3 / 2];
		Arrays.fill(yuv, (byte) 0xff);
		// A null text still encodes a placeholder so qr is never null, but the loop condition
		// below then copies nothing, leaving a blank white frame.
		BitMatrix qr = new QRCodeWriter().encode(text == null ? "-" : text, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; text != null && y < 300; y++)
			for (int x = 0; x < 300; x++)
				yuv[(y + 90) * 640 + x + 170] = qr.get(x, y) ? 0 : (byte) 0xff;
		return yuv;
	}

	/** The scanner shows the preview; the camera hands it a frame without a code, then one with the meter's code. */
	private static void scan(AddFriendActivity form, String code) throws Exception {
		choose(form, R.id.add_device);
		CaptureDviceActivity scanner = follow(form, CaptureDviceActivity.class);
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview);
		// The surface callbacks are invoked by hand with the fake holder; the assert below shows
		// the scanner starts the camera preview in response.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(shadowOf(preview).getFakeSurfaceHolder());
		// The scanner's Camera sits in a field named camera, read by reflection.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		// A frame with no code must leave the scanner open; only the frame with the code makes it
		// finish with RESULT_OK.
		shadowOf(camera).invokePreviewCallback(frame(null));
		assertFalse(scanner.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(code));
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		back(form, scanner);
	}

	private static void addPhone(AddFriendActivity form, String phone) {
		choose(form, R.id.add_phone);
		// Row 0 because choosing the popup entry has already started the phone editor.
		edit(form, 0, AddFriendPhoneACtivity.class, R.id.add_phone_edit, phone);
	}

	private static String describe(SubUserModel m) {
		// The device code and the friend mobile are joined with no space because a member carries
		// one or the other, as the final list check shows.
		return m.getSubUserName() + " " + m.getRelationName() + " " + m.getDeviceSN() + m.getFriendMobile();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void save(AddFriendActivity form, String toast) {
		// Resetting first means the wait below can only be met by a toast raised by this save.
		ShadowToast.reset();
		form.findViewById(R.id.function).performClick();
		assertTrue(waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void membersAddedByScannedCodeAndByPhoneBothComeBackInTheList() throws Exception {
		login("13800000001", "123456");
		AddFriendActivity form = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		edit(form, R.id.relation_layout, UpdateFriendRelationActivity.class, R.id.relation, "父亲");
		scan(form, "SUN0002");
		assertEquals("SUN0002", text(form, R.id.phone_or_device));
		// With a relation and a scanned code but no name, saving is refused with the empty-name
		// toast and the form stays open for the edits that follow.
		save(form, "亲友姓名不能为空");
		edit(form, R.id.name_layout, UpdateFriendNameActivity.class, R.id.name, "张建国");
		edit(form, R.id.height_layout, UpdateFriendHeightActivity.class, R.id.height, "172");
		// The form shows the entered height with a " cm" suffix.
		assertEquals("172 cm", text(form, R.id.height));
		save(form, "恭喜您添加亲友成功!亲友的每次血糖检测都会第一时间推送给您");
		assertTrue(form.isFinishing());

		form = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		edit(form, R.id.relation_layout, UpdateFriendRelationActivity.class, R.id.relation, "母亲");
		edit(form, R.id.name_layout, UpdateFriendNameActivity.class, R.id.name, "王秀英");
		// A seven-digit number is refused with the bad-format toast and the form stays open; the
		// second addPhone replaces it.
		addPhone(form, "1391234");
		save(form, "手机号码格式不正确");
		assertFalse(form.isFinishing());
		addPhone(form, "13912345678");
		// Once a phone is entered, the row title shows the phone label instead of the device one.
		assertEquals("亲友手机号", text(form, R.id.phone_deviceNo_title));
		save(form, "恭喜您添加亲友成功!亲友的每次血糖检测都会第一时间推送给您");

		List<SubUserModel> list = members();
		// Both members come back in the order they were added, the first with its scanned code and
		// height and the second with its phone number.
		assertEquals(2, list.size());
		assertEquals("张建国 父亲 SUN0002 172", describe(list.get(0)) + " " + list.get(0).getHeight());
		assertEquals("王秀英 母亲 13912345678", describe(list.get(1)));
	}

	@Test
	public void anEditIsSeenInTheNextList() {
		login("13800000001", "123456");
		// Creates the member directly through the API, then copies each field of the listed model
		// into the intent extras; the subUserID extra makes the save below report a modification
		// rather than an add.
		call(l -> LandaviaApi.addSubAccount("母亲", "王秀英", "2", "", "13912345678", "0", "160", "55", "", "2", 1, l, "1"));
		SubUserModel m = members().get(0);
		Intent edit = new Intent().putExtra("subUserID", m.getSubUserID()).putExtra("relation", m.getRelationName())
				.putExtra("name", m.getSubUserName()).putExtra("gender", m.getGender()).putExtra("phone", m.getMobile())
				.putExtra("device", m.getDeviceSN()).putExtra("height", m.getHeight()).putExtra("weight", m.getWeight())
				.putExtra("waistline", m.getWaistline()).putExtra("birthday", m.getBirthday())
				.putExtra("friendMobile", m.getFriendMobile());
		AddFriendActivity form = Robolectric.buildActivity(AddFriendActivity.class, edit).setup().get();
		assertEquals("13912345678", text(form, R.id.phone_or_device));
		// The stored gender code is shown as its label text.
		assertEquals("女", text(form, R.id.gender));
		// An empty name is refused when editing too.
		edit(form, R.id.name_layout, UpdateFriendNameActivity.class, R.id.name, "");
		save(form, "亲友姓名不能为空");
		edit(form, R.id.name_layout, UpdateFriendNameActivity.class, R.id.name, "王秀兰");
		// The weight editor's input also uses the id R.id.height.
		edit(form, R.id.weight_layout, UpdateFriendWeightActivity.class, R.id.height, "58");
		form.findViewById(R.id.gender_layout).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).performItemClick(null, 0, 0);
		save(form, "亲友信息修改成功");
		assertTrue(form.isFinishing());

		m = members().get(0);
		// Name, gender and weight changed, while the height from the original add is kept.
		assertEquals("王秀兰 1 58 160", m.getSubUserName() + " " + m.getGender() + " " + m.getWeight() + " " + m.getHeight());
	}

	@Test
	public void theDemoAccountMayNotAddMembers() {
		// An empty mobile logs in the demo account, whose save is refused, so no member is
		// created.
		login("", "");
		AddFriendActivity form = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		edit(form, R.id.relation_layout, UpdateFriendRelationActivity.class, R.id.relation, "父亲");
		edit(form, R.id.name_layout, UpdateFriendNameActivity.class, R.id.name, "张建国");
		addPhone(form, "13912345678");
		save(form, "体验用户不能添加或修改亲友");
		assertEquals(0, members().size());
	}

	@Test
	public void leavingTheScannerByBackKeepsTheForm() {
		AddFriendActivity form = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		choose(form, R.id.add_device);
		CaptureDviceActivity scanner = follow(form, CaptureDviceActivity.class);
		// R.id.left leaves the scanner with RESULT_CANCELED, and the form's code field stays
		// empty.
		scanner.findViewById(R.id.left).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		back(form, scanner);
		assertEquals("", text(form, R.id.phone_or_device));
	}

	@Test
	public void aNewScannedCodeReachesTheOpenForm() {
		// The deviceSN extra fills the code field at start, and a new intent carrying another
		// deviceSN replaces it in the same open form.
		ActivityController<AddFriendActivity> c = Robolectric.buildActivity(AddFriendActivity.class, new Intent().putExtra("deviceSN", "SUN0001")).setup();
		assertEquals("SUN0001", text(c.get(), R.id.phone_or_device));
		c.newIntent(new Intent().putExtra("deviceSN", "SUN0002"));
		assertEquals("SUN0002", text(c.get(), R.id.phone_or_device));
	}
}
