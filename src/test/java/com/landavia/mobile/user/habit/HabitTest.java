/*
 * Drives the habit screen under Robolectric against the stub server. It opens HabitActivity for a
 * class and finds the pager fragment whose sub-class model carries a fixed name. It reads answers
 * from that fragment's list rows and follows taps into AddHabitActivity and AddHabitInputActivity.
 * Each saved answer is checked on screen and in the Store's "habitAnswers" entries for sub-user
 * "1", and a fresh open shows it is still there. The second test checks that a blank text answer
 * and a lapsed login after StubServer.reset() leave nothing saved and nothing closed.
 */
package com.landavia.mobile.user.habit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import com.google.gson.JsonElement;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.healthrecord.RecordsBase;
import com.landavia.mobile.user.models.HabitSubClassModel;

import stubserver.Store;
import stubserver.StubServer;

public class HabitTest extends RecordsBase {

	/**
	 * Builds and sets up the activity with the class ID as the "ClassID" extra. It then waits
	 * until the pager has an adapter and the target page has a view, so every helper below can
	 * rely on page(a) returning a fragment.
	 */
	private HabitActivity open(int classID) {
		HabitActivity a = Robolectric.buildActivity(HabitActivity.class, new Intent().putExtra("ClassID", classID)).setup().get();
		assertTrue(waitFor(() -> ((ViewPager) a.findViewById(R.id.pager)).getAdapter() != null && page(a) != null));
		return a;
	}

	/**
	 * Returns the first fragment that has a created view and whose model argument has the fixed
	 * sub-class name. Fragments without a view are skipped. Returns null when none match.
	 */
	private static Fragment page(HabitActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f.getView() != null && "作息".equals(sub(f).getSubClassName()))
				return f;
		return null;
	}

	/**
	 * Casts the Serializable stored under the "HabitSubClassModel" argument key. A fragment
	 * without that argument would fail here with a NullPointerException or ClassCastException.
	 */
	private static HabitSubClassModel sub(Fragment f) {
		return (HabitSubClassModel) f.getArguments().getSerializable("HabitSubClassModel");
	}

	/**
	 * Asks the adapter for a new row view rather than taking a laid-out child of the ListView, so
	 * any position works even before layout. Clicks on the returned view still reach the adapter's
	 * listeners.
	 */
	private static View row(HabitActivity a, int position) {
		ListView list = (ListView) page(a).getView().findViewById(R.id.medicine_option_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static String value(HabitActivity a, int position) {
		return ((TextView) row(a, position).findViewById(R.id.value)).getText().toString();
	}

	/**
	 * Joins the selection and input values of the first answer for sub-user "1" and this item with
	 * a slash. For example, selection "2" with input "10" gives "2/10", and a plain choice gives
	 * "3/". Returns null when no such answer is stored.
	 */
	private static String answer(String itemID) {
		for (JsonElement e : Store.list("habitAnswers"))
			if ("1".equals(str(e.getAsJsonObject(), "subUserID")) && itemID.equals(str(e.getAsJsonObject(), "itemID")))
				return str(e.getAsJsonObject(), "selectionValue") + "/" + str(e.getAsJsonObject(), "inputValue");
		return null;
	}

	@Test
	public void answerHabitQuestionsInTheListAndWithText() {
		login();
		HabitActivity a = open(1);
		assertEquals("6-8小时", value(a, 0));
		assertEquals("", value(a, 1));

		row(a, 0).findViewById(R.id.option).performClick();
		AddHabitActivity sleep = follow(a, AddHabitActivity.class);
		((ListView) sleep.findViewById(R.id.choice_answer)).performItemClick(null, 2, 2);
		sleep.findViewById(R.id.function).performClick();
		// Saving only counts once the activity finishes, which is polled because the save does not
		// complete at once.
		assertTrue(waitFor(sleep::isFinishing));
		back(a, sleep);
		assertEquals("8小时以上", value(a, 0));
		assertEquals("3/", answer("1011"));

		row(a, 1).findViewById(R.id.option).performClick();
		AddHabitActivity question = follow(a, AddHabitActivity.class);
		ListView choices = (ListView) question.findViewById(R.id.choice_answer);
		// The second choice holds an input placeholder, so picking it opens the text-input screen
		// instead of just selecting.
		assertEquals("每天[输入]支", ((TextView) choices.getAdapter().getView(1, null, choices).findViewById(R.id.choice_item))
				.getText().toString());
		choices.performItemClick(null, 1, 1);
		AddHabitInputActivity input = follow(question, AddHabitInputActivity.class);
		((EditText) input.findViewById(R.id.edit_answer)).setText("  ");
		input.findViewById(R.id.function).performClick();
		assertEquals("没有输入信息,请输入", ShadowToast.getTextOfLatestToast());
		((EditText) input.findViewById(R.id.edit_answer)).setText("10");
		input.findViewById(R.id.function).performClick();
		back(question, input);
		// The text returned from the input screen is not stored until the question screen's own
		// save runs.
		question.findViewById(R.id.function).performClick();
		assertTrue(waitFor(question::isFinishing));
		assertEquals("2/10", answer("1012"));
		back(a, question);
		assertEquals("10", value(a, 1));

		// A new activity instance must load both answers back from the server, not from the
		// earlier screen's state.
		a = open(1);
		assertEquals("8小时以上", value(a, 0));
		assertEquals("10", value(a, 1));
	}

	@Test
	public void anUntypedTextAnswerOrALapsedLoginIsNotTakenAsSaved() {
		login();
		HabitActivity a = open(1);
		row(a, 1).findViewById(R.id.option).performClick();
		AddHabitActivity question = follow(a, AddHabitActivity.class);
		ListView choices = (ListView) question.findViewById(R.id.choice_answer);
		choices.performItemClick(null, 1, 1);
		AddHabitInputActivity input = follow(question, AddHabitInputActivity.class);
		// Leaving through the left button returns without any text, so the following save must
		// show the empty-input toast and store nothing.
		input.findViewById(R.id.left).performClick();
		back(question, input);
		question.findViewById(R.id.function).performClick();
		assertEquals("没有输入信息,请输入", ShadowToast.getTextOfLatestToast());
		assertEquals(null, answer("1012"));

		// Resetting the stub server drops the login. The next save gets the lapsed-login toast and
		// the question screen must not finish.
		StubServer.reset();
		choices.performItemClick(null, 0, 0);
		question.findViewById(R.id.function).performClick();
		assertTrue(waitFor(() -> "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(question.isFinishing());
		// the habit screen's own load fails the same way: its loading dialog goes
		ShadowToast.reset();
		a = Robolectric.buildActivity(HabitActivity.class, new Intent().putExtra("ClassID", 1)).setup().get();
		assertTrue(waitFor(() -> "登录已失效,请重新登录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(null, shadowOf(a).getDialogById(15));
	}
}
