/*
 * Tests a family member's allergy records and the account holder's illness history on
 * HistoryActivity against the stub server's store. open builds the screen for member "5", moves
 * the pager to the allergy tab and waits for that tab's fragment. form, fill and submit then take
 * one add or edit form from the tap to the return, and stored reads back what the server kept for
 * that member. The last two tests work on member "1" instead, whose illness tab holds one seeded
 * record.
 */
package com.landavia.mobile.user.disease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.healthrecord.RecordsBase;
import com.landavia.mobile.user.models.DiseaseModel;

import stubserver.Store;
import stubserver.StubServer;

public class HistoryTest extends RecordsBase {
	private static final String MEMBER = "5";

	/**
	 * The adapter, and then the tab's fragment and its view, arrive only after background loading,
	 * so each is waited for; page returns null until then.
	 */
	private HistoryActivity open() {
		Intent intent = new Intent().putExtra("subUserID", MEMBER);
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertTrue(waitFor(() -> pager.getAdapter() != null));
		pager.setCurrentItem(1);
		assertTrue(waitFor(() -> page(a) != null && page(a).getView() != null));
		return a;
	}

	/** The 过敏史 tab's page. */
	private static HistoryOptionFrament page(HistoryActivity a) {
		return page(a, "2");
	}

	/**
	 * Finds a tab's fragment by the DiseaseModel in its "HabitSubClassModel" argument rather than
	 * by pager position, and returns null while that fragment is not made yet.
	 */
	private static HistoryOptionFrament page(HistoryActivity a, String classID) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (classID.equals(((DiseaseModel) f.getArguments().getSerializable("HabitSubClassModel")).getClassID()))
				return (HistoryOptionFrament) f;
		return null;
	}

	private static ListView rows(HistoryActivity a) {
		return (ListView) page(a).getView().findViewById(R.id.habit_option_list);
	}

	private static View row(HistoryActivity a, int position) {
		ListView list = rows(a);
		// Builds the row anew from the adapter with no recycled view, so it shows the adapter's
		// data at call time whether or not the list has been laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** Fills the form: the allergen through the text editor, then both choice rows. */
	private static void fill(AddHistoryOfSymptomsActivity form, String allergen, String... choices) {
		// The form's first row holds the allergen and opens a text editor. Rows 1 and 2 take the
		// choices in order, so passing no choices leaves those rows as they were.
		LinearLayout rows = (LinearLayout) form.findViewById(R.id.vlinearLayout);
		((LinearLayout) rows.getChildAt(0)).getChildAt(1).performClick();
		// The allergen is typed with a space on each side, yet stored later finds it by the bare
		// word, so the spaces are gone by the time it is saved.
		AlertHistoryOfSymptomActivity alert = follow(form, AlertHistoryOfSymptomActivity.class);
		((EditText) alert.findViewById(R.id.history_edit)).setText(" " + allergen + " ");
		alert.findViewById(R.id.function).performClick();
		back(form, alert);
		for (int i = 0; i < choices.length; i++) {
			((LinearLayout) rows.getChildAt(i + 1)).getChildAt(1).performClick();
			choose(choices[i]);
		}
	}

	private static AddHistoryOfSymptomsActivity form(HistoryActivity a, View tapped) {
		tapped.performClick();
		AddHistoryOfSymptomsActivity form = follow(a, AddHistoryOfSymptomsActivity.class);
		LinearLayout rows = (LinearLayout) form.findViewById(R.id.vlinearLayout);
		// The form is ready only once its three rows, the allergen and two choices, are built from
		// the loaded item list.
		assertTrue(waitFor(() -> rows.getChildCount() == 3));
		return form;
	}

	private static void submit(HistoryActivity a, AddHistoryOfSymptomsActivity form) {
		form.findViewById(R.id.function).performClick();
		// The form finishes only after the save answer arrives, so waiting on isFinishing waits
		// for the save.
		assertTrue(waitFor(form::isFinishing));
		back(a, form);
	}

	/**
	 * Returns the items of the first stored record of this member whose key "21" holds the
	 * allergen, or null when none does.
	 */
	private static JsonObject stored(String allergen) {
		for (JsonElement e : Store.list("historyRecords")) {
			JsonObject items = e.getAsJsonObject().getAsJsonObject("items");
			if (MEMBER.equals(str(e.getAsJsonObject(), "subUserID")) && allergen.equals(str(items, "21")))
				return items;
		}
		return null;
	}

	@Test
	public void addEditAndDeleteAMembersAllergies() {
		login();
		HistoryActivity a = open();
		assertEquals(0, rows(a).getAdapter().getCount());

		AddHistoryOfSymptomsActivity form = form(a, page(a).getView().findViewById(R.id.add_history));
		form.findViewById(R.id.function).performClick();
		// An empty form is refused with this toast and stays open, so the same form is filled
		// next.
		assertEquals("请将资料填写完整!", ShadowToast.getTextOfLatestToast());
		fill(form, "青霉素", "重度", "哮喘");
		submit(a, form);
		assertEquals(1, rows(a).getAdapter().getCount());
		form = form(a, page(a).getView().findViewById(R.id.add_history));
		fill(form, "花粉", "轻度", "皮疹");
		submit(a, form);
		assertEquals(2, rows(a).getAdapter().getCount());
		// The chosen words are saved as codes: "重度" under "22" becomes "3", "轻度" becomes "1", and
		// "哮喘" under "23" becomes "2".
		assertEquals("3", str(stored("青霉素"), "22"));
		assertEquals("2", str(stored("青霉素"), "23"));
		assertEquals("1", str(stored("花粉"), "22"));

		form = form(a, row(a, 0).findViewById(R.id.option));
		// Opening an existing row refills the form, so the first choice row shows its saved word.
		assertEquals("重度", ((Button) ((LinearLayout) ((LinearLayout) form.findViewById(R.id.vlinearLayout)).getChildAt(1))
				.getChildAt(1)).getText().toString());
		// Only the allergen changes; with no choices given the saved degree stays, as the "3"
		// checked below shows.
		fill(form, "头孢");
		submit(a, form);
		assertEquals("头孢", ((TextView) row(a, 0).findViewById(R.id.value)).getText().toString());
		assertEquals("3", str(stored("头孢"), "22"));

		// The screen's function button is clicked before the row's delete control is used, and the
		// delete asks for confirmation in a dialog first.
		a.findViewById(R.id.function).performClick();
		row(a, 1).findViewById(R.id.del_history).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertTrue(waitFor(() -> "删除记录成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(null, stored("花粉"));

		// A freshly built screen reloads from the server, showing the one record left with its
		// labels and saved degree.
		a = open();
		assertEquals(1, rows(a).getAdapter().getCount());
		assertEquals("过敏源1", ((TextView) row(a, 0).findViewById(R.id.key)).getText().toString());
		assertEquals("过敏程度：", ((TextView) row(a, 0).findViewById(R.id.symptoms_name)).getText().toString());
		assertEquals("重度", ((TextView) row(a, 0).findViewById(R.id.symptoms_content)).getText().toString());
	}

	/** The 既往病史 tab of the account holder, once its one seeded record shows. */
	private static ListView illnesses(HistoryActivity a) {
		assertTrue(waitFor(() -> page(a, "1") != null && page(a, "1").getView() != null));
		ListView list = (ListView) page(a, "1").getView().findViewById(R.id.habit_option_list);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
		return list;
	}

	@Test
	public void anEditThatLeavesTheDateKeepsIt() {
		login();
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("subUserID", "1")).setup().get();
		ListView list = illnesses(a);
		AddHistoryOfSymptomsActivity form = form(a, list.getAdapter().getView(0, null, list).findViewById(R.id.option));
		fill(form, "糖尿病");
		submit(a, form);
		// The seeded record's value under "12" is still the seeded one after an edit that changed
		// only the text.
		assertEquals("2010-05-01", str(Store.list("historyRecords").get(0).getAsJsonObject().getAsJsonObject("items"), "12"));
	}

	@Test
	public void aLapsedLoginKeepsTheRecordAndEndsTheWaits() {
		login();
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class, new Intent().putExtra("subUserID", "1")).setup().get();
		ListView list = illnesses(a);
		// Resetting the stub server after the list has loaded makes the following requests answer
		// with the lapsed-login toast awaited below.
		StubServer.reset();
		a.findViewById(R.id.function).performClick();
		list.getAdapter().getView(0, null, list).findViewById(R.id.del_history).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertTrue(waitFor(() -> "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		// The delete's waiting dialog is closed, and the list still holds its one row because
		// nothing was removed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, list.getAdapter().getCount());
		// the form's item list fails too: its loading dialog goes
		ShadowToast.reset();
		list.getAdapter().getView(0, null, list).findViewById(R.id.option).performClick();
		AddHistoryOfSymptomsActivity form = follow(a, AddHistoryOfSymptomsActivity.class);
		assertTrue(waitFor(() -> "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(null, shadowOf(form).getDialogById(15));
	}
}
