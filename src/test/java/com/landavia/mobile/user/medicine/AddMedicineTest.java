/*
 * Adds medications through the add screen's two origin tabs and checks what the stub server
 * stores. Each tab is a pager fragment, found by its position argument. A page is filled by
 * opening the type and time dialogs and the name and dose picker screens in turn, then reading the
 * rows back through the adapter. The imported medication is refused until row 5 is chosen, then
 * saved with the page's own button; the domestic one is saved with the header button.
 */
package com.landavia.mobile.user.medicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.healthrecord.RecordsBase;

import stubserver.Store;

public class AddMedicineTest extends RecordsBase {

	private static AddMedicineActivity open(int page) {
		// Selecting a pager item does not guarantee its fragment has a view yet, so the method
		// waits until page() finds one.
		AddMedicineActivity a = Robolectric.buildActivity(AddMedicineActivity.class).setup().get();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(page);
		assertTrue(waitFor(() -> page(a, page) != null));
		return a;
	}

	/** The page of this origin tab: 0 进口 (drugClassID 1), 1 国产 (0). */
	private static Fragment page(AddMedicineActivity a, int page) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f.getView() != null && f.getArguments().getInt("FragmentPosition") == 1 - page)
				return f;
		return null;
	}

	private static View row(Fragment f, int position) {
		ListView list = (ListView) f.getView().findViewById(R.id.medicine_option_list);
		// Each call builds a fresh row through the adapter, so it always shows the current values,
		// never a stale view.
		return list.getAdapter().getView(position, null, list);
	}

	private static String value(Fragment f, int position) {
		return ((TextView) row(f, position).findViewById(R.id.value)).getText().toString();
	}

	/** Fills the page: type and time from the catalogue's dialogs, name and dose from their pickers. */
	private static void fill(AddMedicineActivity a, Fragment f, String type, String name, String time, String amount) {
		// Rows 1 to 4 are type, name, time and dose; row 5 is left to the caller.
		row(f, 1).findViewById(R.id.option).performClick();
		choose(type);
		row(f, 2).findViewById(R.id.option).performClick();
		SelectMedicineNameOptionActivity names = follow(a, SelectMedicineNameOptionActivity.class);
		ListView list = (ListView) names.findViewById(R.id.choice_answer);
		assertTrue(waitFor(() -> list.getAdapter().getCount() > 0));
		// Every entry whose text starts with name is clicked, so a catalogue entry may carry more
		// text after the name.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.choice_item)).getText().toString().startsWith(name))
				list.performItemClick(null, i, i);
		names.findViewById(R.id.function).performClick();
		back(a, names);
		// Row 2 must show the chosen name once the picker screen has returned.
		assertEquals(name, value(f, 2));
		row(f, 3).findViewById(R.id.option).performClick();
		choose(time);
		row(f, 4).findViewById(R.id.option).performClick();
		SelectMedicineMeasureOptionActivity dose = follow(a, SelectMedicineMeasureOptionActivity.class);
		ListView units = (ListView) dose.findViewById(R.id.choice_answer);
		// The unit list has to load before the amount is typed; the dose row then shows amount
		// plus unit, for example "1" becomes "1粒".
		assertTrue(waitFor(() -> units.getAdapter().getCount() > 0));
		((EditText) dose.findViewById(R.id.edit_answer)).setText(amount);
		dose.findViewById(R.id.function).performClick();
		back(a, dose);
	}

	private static JsonObject last() {
		// The most recently stored medication; this throws if none has been stored.
		return Store.list("medications").get(Store.list("medications").size() - 1).getAsJsonObject();
	}

	@Test
	public void addAnImportedAndADomesticMedicationFromTheCatalogue() {
		login();
		AddMedicineActivity a = open(0);
		assertEquals("进口", ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getPageTitle(0));
		Fragment imported = page(a, 0);
		fill(a, imported, "口服", "缬沙坦胶囊", "餐前", "1");
		assertEquals("1粒", value(imported, 4));
		imported.getView().findViewById(R.id.function).performClick();
		// Saving is refused while row 5 is still empty.
		assertEquals("请填写药品", ShadowToast.getTextOfLatestToast());
		row(imported, 5).findViewById(R.id.option).performClick();
		choose("每日1次");
		imported.getView().findViewById(R.id.function).performClick();
		assertTrue(waitFor(a::isFinishing));
		assertEquals("增加成功", ShadowToast.getTextOfLatestToast());
		// The fields are joined into one string to compare them at once: the imported tab stores
		// inOut and drugType as 1, and the domestic tab below stores 0.
		assertEquals("缬沙坦胶囊/1/1/1粒/每日1次/餐前", str(last(), "drugName") + "/" + str(last(), "inOut") + "/" + str(last(), "drugType")
				+ "/" + str(last(), "dosage") + "/" + str(last(), "drug_use_num") + "/" + str(last(), "use_time"));

		a = open(1);
		Fragment domestic = page(a, 1);
		fill(a, domestic, "针剂", "胰岛素注射液", "餐后", "8");
		row(domestic, 5).findViewById(R.id.option).performClick();
		choose("每日3次");
		// The header's function button saves as well.
		a.findViewById(R.id.head).findViewById(R.id.function).performClick();
		assertTrue(waitFor(a::isFinishing));
		assertEquals("胰岛素注射液/0/0/8单位", str(last(), "drugName") + "/" + str(last(), "inOut") + "/" + str(last(), "drugType")
				+ "/" + str(last(), "dosage"));

		MedicineActivity list = Robolectric.buildActivity(MedicineActivity.class, new Intent().putExtra("ClassID", 1)).setup().get();
		// The list screen for ClassID 1 must show its empty placeholder.
		assertTrue(waitFor(() -> list.findViewById(R.id.ll_null).getVisibility() == View.VISIBLE));
	}
}
