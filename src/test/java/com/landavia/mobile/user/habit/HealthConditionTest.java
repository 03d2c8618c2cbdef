/*
 * Adds condition entries through HealthConditionActivity and AddHealthConditionActivity. Each
 * entry must be stored as a health record with its title, content, a type derived from the class,
 * and an uploaded picture whose file on the stub server is not empty. The add helper also checks
 * the form's validation order: the title is required first, then the photo. A MedicineActivity for
 * class 2 must then list exactly the one entry of that class.
 */
package com.landavia.mobile.user.habit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.healthrecord.RecordsBase;
import com.landavia.mobile.user.medicine.MedicineActivity;

import stubserver.StubServer;

public class HealthConditionTest extends RecordsBase {

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Adds an entry of the habit class through HealthConditionActivity's add button; returns the stored record. */
	private JsonObject add(int classID, String title, String content) throws Exception {
		// A new list screen is built for every entry, so each add starts from that class's own
		// toolbar title.
		HealthConditionActivity list = Robolectric.buildActivity(HealthConditionActivity.class,
				new Intent().putExtra("ClassID", classID)).setup().get();
		list.findViewById(R.id.add).performClick();
		AddHealthConditionActivity form = follow(list, AddHealthConditionActivity.class);
		// The form's toolbar title must copy the list screen's title.
		assertEquals(text(list, R.id.tv_title), text(form, R.id.toolbar_title));
		// With nothing filled in, the missing title is reported before the missing photo.
		form.findViewById(R.id.function).performClick();
		assertEquals("请输入标题!", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.tl_title).performClick();
		write(form, title);
		form.findViewById(R.id.tl_describe).performClick();
		write(form, content);
		assertEquals(title, text(form, R.id.tv_title));
		form.findViewById(R.id.function).performClick();
		assertEquals("请上传图片!", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.tl_photo).performClick();
		choose("手机相册");
		pickPhoto(form);
		// The count is taken just before saving, so the new record is read at index before. This
		// holds only while the server appends records at the end.
		int before = hrecords().size();
		form.findViewById(R.id.function).performClick();
		assertTrue(waitFor(form::isFinishing));
		JsonObject r = hrecords().get(before).getAsJsonObject();
		assertEquals(title, str(r, "title"));
		assertEquals(content, str(r, "content"));
		String pic = r.getAsJsonArray("pic").get(0).getAsString();
		// The picture URL's path names a file kept by the stub server, and a non-empty file shows
		// the photo bytes were actually uploaded.
		assertTrue(Files.size(StubServer.file(new java.net.URL(pic).getPath())) > 0);
		return r;
	}

	@Test
	public void conditionEntriesAreSavedAsRecordsOfTheirClass() throws Exception {
		login();
		HealthConditionActivity empty = Robolectric.buildActivity(HealthConditionActivity.class,
				new Intent().putExtra("ClassID", 2)).setup().get();
		assertEquals("没有饮食结构记录,你可以点击添加最新记录", text(empty, R.id.tv_none));
		// The stored type is not the class ID. Class 2 gives "2", class 1 gives "3", and class 3
		// gives "4".
		assertEquals("2", str(add(2, "早餐", "牛奶 面包"), "type"));
		assertEquals("3", str(add(1, "作息", "十一点睡"), "type"));
		assertEquals("4", str(add(3, "跑步", "五公里"), "type"));

		MedicineActivity food = Robolectric.buildActivity(MedicineActivity.class, new Intent().putExtra("ClassID", 2)).setup().get();
		ListView rows = (ListView) food.findViewById(R.id.list);
		// Exactly one row is expected, because the class-1 and class-3 entries added above must
		// not appear under class 2.
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1));
		assertEquals("早餐", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.sub_class_name)).getText()
				.toString());
	}
}
