/*
 * Checks the record list and detail screens of one category. Records are posted through the app's
 * upload call with a small generated photo. The list for a given ClassID then shows only records
 * whose type matches it. The tests view a record's details and its big photo, delete with both
 * cancel and confirm, and show a record without photos. They also cover a failed delete and an
 * expired token, each of which must toast and leave no dialog 15, and an empty category's
 * placeholder.
 */
package com.landavia.mobile.user.medicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.ShowBigImageActivity;
import com.landavia.mobile.user.healthrecord.RecordsBase;
import com.landavia.mobile.user.models.DrugRecordModel;
import com.landavia.mobile.user.models.HealthRecordDet;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.LandaviaApi;

import stubserver.Store;

public class MedicineTest extends RecordsBase {

	/** Posts a record with one photo through the app's upload call. */
	private static void post(String type, String title, String content) throws Exception {
		// The photo is named after the title inside the cache dir; a 20x20 JPEG is enough for the
		// upload.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), title + ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		HealthRecordDet det = new HealthRecordDet();
		det.setType(type);
		det.setTitle(title);
		det.setContent(content);
		// Only onComplete is waited on; the reply itself is not read.
		final AtomicBoolean done = new AtomicBoolean();
		LandaviaApi.pushHrecord(det, new String[] { photo.getAbsolutePath() }, 1, new NetworkListener() {
			public void onDao(int id, JSONObject json) {
			}

			public void onError(int id, int code, String msg) {
			}

			public void onComplete(int id) {
				done.set(true);
			}
		});
		assertTrue(waitFor(done::get));
	}

	private static MedicineActivity open(int classID) {
		return Robolectric.buildActivity(MedicineActivity.class, new Intent().putExtra("ClassID", classID)).setup().get();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listViewAndDeleteTheRecordsOfOneCategory() throws Exception {
		login();
		// Two type-2 records and one type-4 record: the type-2 list must show 2, and the type-4
		// list later shows 1.
		post("2", "早餐", "牛奶");
		post("2", "午餐", "米饭");
		post("4", "跑步", "五公里");
		MedicineActivity a = open(2);
		ListView list = (ListView) a.findViewById(R.id.list);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		// Row 0's picture is still loading when the add screen answers and the list reloads.
		((DrugRecordModel) list.getAdapter().getItem(0)).setBt(null);
		// Building row 0 with its bitmap cleared starts a new picture load.
		row(list, 0);
		assertTrue(answerWaits());
		a.findViewById(R.id.add).performClick();
		// Hands RESULT_OK back for the screen the add button opened, which makes the list reload.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		// Row 0 is the later post (午餐), so the list shows the newest record first.
		assertEquals("午餐", text(row(list, 0), R.id.sub_class_name));
		assertEquals("米饭", text(row(list, 0), R.id.drug_name));
		assertEquals(View.GONE, a.findViewById(R.id.ll_null).getVisibility());

		// Row 1 is the first record posted.
		list.performItemClick(row(list, 1), 1, 0);
		MedicineInfoActivity info = follow(a, MedicineInfoActivity.class);
		ListView fields = (ListView) info.findViewById(R.id.medicine_option_list);
		// Detail rows are 1 title, 2 content and 3 photo; the title arrives asynchronously, so the
		// test waits on it.
		assertTrue(waitFor(() -> "早餐".equals(text(row(fields, 1), R.id.value))));
		assertEquals("饮食详情", text(info.findViewById(R.id.toolbar), R.id.toolbar_title));
		assertEquals("牛奶", text(row(fields, 2), R.id.value));
		row(fields, 3).findViewById(R.id.option).performClick();
		ShowBigImageActivity big = follow(info, ShowBigImageActivity.class);
		// The big-image screen receives the first stored record's first picture URL.
		assertEquals(hrecords().get(0).getAsJsonObject().getAsJsonArray("pic").get(0).getAsString(),
				big.getIntent().getStringExtra("url"));
		assertTrue(waitFor(() -> ((ImageView) big.findViewById(R.id.iv_big)).getDrawable() != null));

		a.findViewById(R.id.function).performClick();
		row(list, 0).findViewById(R.id.del).performClick();
		// Cancelling leaves all three records on the server.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertEquals(3, hrecords().size());
		row(list, 0).findViewById(R.id.del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		// Confirming deletes on the server and the list drops to one row, leaving 早餐.
		assertTrue(waitFor(() -> hrecords().size() == 2 && list.getAdapter().getCount() == 1));
		assertEquals("早餐", text(row(list, 0), R.id.sub_class_name));

		MedicineActivity sport = open(4);
		assertTrue(waitFor(() -> ((ListView) sport.findViewById(R.id.list)).getAdapter().getCount() == 1));
	}

	@Test
	public void aRecordWithoutAPhotoShowsNone() throws Exception {
		login();
		post("2", "早餐", "牛奶");
		JsonObject r = new JsonObject();
		// A record added straight to the store with an empty pic array, which the upload call
		// could not produce.
		r.addProperty("id", Store.nextId("hrecords", "id"));
		r.addProperty("userID", "1");
		r.addProperty("type", "2");
		r.addProperty("title", "晚餐");
		r.addProperty("content", "面条");
		r.addProperty("create_time", Store.now());
		r.add("pic", new JsonArray());
		hrecords().add(r);
		MedicineActivity a = open(2);
		ListView list = (ListView) a.findViewById(R.id.list);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
		// Row 1 holds the photo; its view is kept so it can be recycled below.
		View photo = row(list, 1);
		ImageView img = (ImageView) photo.findViewById(R.id.img);
		assertTrue(waitFor(() -> img.getDrawable() != null));
		// Reusing that view for row 0, which has no photo, must clear the image instead of keeping
		// the earlier one.
		list.getAdapter().getView(0, photo, list);
		assertNull(img.getDrawable());

		list.performItemClick(row(list, 0), 0, 0);
		MedicineInfoActivity info = follow(a, MedicineInfoActivity.class);
		ListView fields = (ListView) info.findViewById(R.id.medicine_option_list);
		assertTrue(waitFor(() -> "晚餐".equals(text(row(fields, 1), R.id.value))));
		row(fields, 3).findViewById(R.id.option).performClick();
		// Tapping the photo row of a record without pictures opens nothing.
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void failedLoadsAndDeletesAreToldAndTheirDialogGoes() throws Exception {
		login();
		post("2", "早餐", "牛奶");
		MedicineActivity a = open(2);
		ListView list = (ListView) a.findViewById(R.id.list);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
		// Removing the record behind the screen's back makes the delete fail on the server.
		hrecords().remove(0);
		a.findViewById(R.id.function).performClick();
		row(list, 0).findViewById(R.id.del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertTrue(waitFor(() -> "记录不存在".equals(ShadowToast.getTextOfLatestToast())));
		// Dialog 15 must be gone once the failure is shown.
		assertNull(shadowOf(a).getDialogById(15));

		// With an expired token, both the list load and the detail load must end in the re-login
		// toast.
		User.setToken("expired");
		MedicineActivity refused = open(2);
		assertTrue(waitFor(() -> "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(refused).getDialogById(15));
		// The reset lets the next wait see a fresh toast, not the one just shown.
		ShadowToast.reset();
		MedicineInfoActivity info = Robolectric.buildActivity(MedicineInfoActivity.class,
				new Intent().putExtra("hid", 1).putExtra("mClassID", 2)).setup().get();
		assertTrue(waitFor(() -> "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(info).getDialogById(15));
	}

	@Test
	public void anEmptyCategoryShowsItsPlaceholder() {
		login();
		// Category 3 has no records, so the placeholder shows that category's own text.
		MedicineActivity a = open(3);
		assertTrue(waitFor(() -> a.findViewById(R.id.ll_null).getVisibility() == View.VISIBLE));
		assertEquals("没有生活习惯记录,你可以点击添加最新记录", text(a.findViewById(android.R.id.content), R.id.tv_none));
	}
}
