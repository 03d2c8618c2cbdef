/*
 * Drives the add-record form from the medicine list twice: once as a medicine record and once as a
 * diet record. It checks what reaches the stub store and what the list then shows. Each field row
 * opens a dialog or a child screen, which the test plays itself with follow and back, so the form
 * only sees their results. Records are stored in submit order, while the list shows them newest
 * first.
 */
package com.landavia.mobile.user.healthrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.medicine.MedicineActivity;
import com.landavia.mobile.user.medicine.SelectMedicineCountOptionActivity;
import com.landavia.mobile.user.medicine.SelectMedicineMeasureOptionActivity;

public class AddHealthRecordTest extends RecordsBase {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The first submit must fail on the photo check alone, so every other field has to be filled
	 * before this is called. After one cropped photo the second submit goes out, and the form must
	 * finish before its result is handed to the list.
	 */
	private static void submit(MedicineActivity list, AddHealthRecordActivity form) {
		form.findViewById(R.id.function).performClick();
		assertEquals("请上传图片!", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.tl_photo).performClick();
		choose("手机相册");
		pickPhoto(form);
		form.findViewById(R.id.function).performClick();
		assertTrue(waitFor(form::isFinishing));
		back(list, form);
	}

	/** Picks the row with this text in a picker's list, then confirms. */
	private static void pick(Activity picker, String text) {
		ListView list = (ListView) picker.findViewById(R.id.choice_answer);
		assertTrue(waitFor(() -> list.getAdapter().getCount() > 0));
		// Clicks every row whose item equals the text, not only the first. The index serves as
		// both position and id.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(list.getAdapter().getItem(i)))
				list.performItemClick(null, i, i);
		picker.findViewById(R.id.function).performClick();
	}

	@Test
	public void addAMedicineAndADietRecordWithPhotos() {
		login();
		MedicineActivity list = Robolectric.buildActivity(MedicineActivity.class, new Intent().putExtra("ClassID", 0)).setup().get();
		list.findViewById(R.id.add).performClick();
		AddHealthRecordActivity form = follow(list, AddHealthRecordActivity.class);
		// An empty form stops at the first check, which is the origin.
		form.findViewById(R.id.function).performClick();
		assertEquals("请选择产地!", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.tl_origin).performClick();
		choose("国产");
		form.findViewById(R.id.tl_category).performClick();
		choose("口服");
		form.findViewById(R.id.tl_name).performClick();
		write(form, "阿司匹林");
		form.findViewById(R.id.tl_time).performClick();
		choose("餐后");
		form.findViewById(R.id.tl_dose).performClick();
		SelectMedicineMeasureOptionActivity dose = follow(form, SelectMedicineMeasureOptionActivity.class);
		((EditText) dose.findViewById(R.id.edit_answer)).setText("1.5");
		pick(dose, "片");
		assertEquals("请输入阿拉伯数字", ShadowToast.getTextOfLatestToast());
		((EditText) dose.findViewById(R.id.edit_answer)).setText("2");
		dose.findViewById(R.id.function).performClick();
		back(form, dose);
		form.findViewById(R.id.tl_mumber).performClick();
		SelectMedicineCountOptionActivity count = follow(form, SelectMedicineCountOptionActivity.class);
		pick(count, "每日2次");
		back(form, count);
		// The summary rows add a suffix to the origin choice and the unit to the dose.
		assertEquals("国产药品", text(form.findViewById(R.id.ll_medicine), R.id.tv_origin));
		assertEquals("2片", text(form.findViewById(R.id.ll_medicine), R.id.tv_dose));
		submit(list, form);
		// Index 0 is the medicine record because it was submitted first. The expected string joins
		// seven of its stored fields with slashes.
		JsonObject drug = hrecords().get(0).getAsJsonObject();
		assertEquals("1/阿司匹林/0/1/2片/每日2次/餐后", str(drug, "type") + "/" + str(drug, "drugName") + "/" + str(drug, "inOut") + "/"
				+ str(drug, "drugType") + "/" + str(drug, "dosage") + "/" + str(drug, "drug_use_num") + "/" + str(drug, "use_time"));

		list.findViewById(R.id.add).performClick();
		form = follow(list, AddHealthRecordActivity.class);
		// Choosing the second type shows ll_health, whose title and description rows are filled
		// instead of the medicine ones.
		form.findViewById(R.id.tl_type).performClick();
		choose("饮食结构");
		assertEquals(View.VISIBLE, form.findViewById(R.id.ll_health).getVisibility());
		form.findViewById(R.id.tl_title).performClick();
		write(form, "晚餐");
		form.findViewById(R.id.tl_describe).performClick();
		write(form, "少油少盐");
		submit(list, form);
		assertEquals("2", str(hrecords().get(1).getAsJsonObject(), "type"));

		ListView rows = (ListView) list.findViewById(R.id.list);
		// Row 0 is the newer diet record and row 1 the medicine record.
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 2));
		assertEquals("晚餐", text(rows.getAdapter().getView(0, null, rows), R.id.sub_class_name));
		View medicine = rows.getAdapter().getView(1, null, rows);
		assertEquals("阿司匹林 国产药品 口服", text(medicine, R.id.sub_class_name) + " " + text(medicine, R.id.in_out) + " "
				+ text(medicine, R.id.drug_name));
		// The type icon is identified by the drawable resource it was created from.
		assertEquals(R.drawable.icon_listpills, shadowOf(((ImageView) medicine.findViewById(R.id.drug_type)).getDrawable()).getCreatedFromResId());
	}
}
