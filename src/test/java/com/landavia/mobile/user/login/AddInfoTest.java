/*
 * Fills in the personal-info form opened from the home menu, checks what the server stored, then
 * follows the form into the scanner and back. The form first rejects an empty name. After a valid
 * save and skipping the follow-up dialog, it starts CaptureDviceActivity for a result. The
 * scanner's result is handed to the form through receiveResult by hand, because the activities are
 * built separately. The form then finishes with result 10, which is passed to home to confirm the
 * meter is bound to user 1.
 */
package com.landavia.mobile.user.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.ZXing.CaptureDviceActivity;
import com.landavia.mobile.user.ZXing.Scanning;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.widget.ShowNameTextWidget;

import stubserver.Store;

public class AddInfoTest extends Scanning {

	/**
	 * These fields are ShowNameTextWidget, so text goes through the widget's own setText.
	 */
	private static void type(AddInfoActivity form, int id, String text) {
		((ShowNameTextWidget) form.findViewById(id)).setText(text);
	}

	@Test
	public void infoIsSavedThenTheMeterIsScannedAndLinked() throws Exception {
		HealthActivity home = tapMenu("完善个人资料");
		IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
		AddInfoActivity form = Robolectric.buildActivity(AddInfoActivity.class, opened.intent).setup().get();
		form.findViewById(R.id.info_next).performClick();
		assertEquals("请填写用户姓名!", ShadowToast.getTextOfLatestToast());
		type(form, R.id.info_name, "王芳");
		type(form, R.id.user_height1, "165");
		type(form, R.id.user_weight1, "55");
		type(form, R.id.user_waistline, "70");
		RadioButton man = (RadioButton) form.findViewById(R.id.register_man);
		((RadioButton) ((ViewGroup) man.getParent()).getChildAt(1)).setChecked(true);
		form.findViewById(R.id.user_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 1980, 4, 6 is stored as 1980-05-06.
		date.updateDate(1980, 4, 6);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the date callback fill the field before the save click.
		ShadowLooper.idleMainLooper();
		form.findViewById(R.id.function).performClick();
		Dialog skip = ShadowDialog.getLatestDialog();
		// The dialog shown after saving is dismissed with cancel, and the save toast is then
		// awaited.
		skip.findViewById(R.id.cancel).performClick();
		assertTrue(waitFor(() -> "个人资料保存成功!".equals(ShadowToast.getTextOfLatestToast())));
		JsonObject u = Store.user("1");
		assertEquals("王芳 2 1980-05-06 165 55 70 13800000001", String.join(" ", Store.str(u, "userName"), Store.str(u, "gender"),
				Store.str(u, "birthday"), Store.str(u, "height"), Store.str(u, "weight"), Store.str(u, "waistline"),
				Store.str(u, "messageReceiveMobile")));
		IntentForResult[] next = new IntentForResult[1];
		// Polls until the next activity started for a result is the scanner. next is an array so
		// the lambda can hand back what it found.
		assertTrue(waitFor(() -> (next[0] = shadowOf(form).getNextStartedActivityForResult()) != null
				&& next[0].intent.getComponent().getClassName().equals(CaptureDviceActivity.class.getName())));
		IntentForResult asked = next[0];
		CaptureDviceActivity scanner = Robolectric.buildActivity(CaptureDviceActivity.class, asked.intent).setup().get();
		scan(scanner, "LX20230001");
		shadowOf(form).receiveResult(asked.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// The form reports result code 10 and returns the scanned device number as the result
		// extra.
		assertEquals(10, shadowOf(form).getResultCode());
		assertEquals("LX20230001", shadowOf(form).getResultIntent().getStringExtra("result"));
		assertTrue(form.isFinishing());
		shadowOf(home).receiveResult(opened.intent, 10, shadowOf(form).getResultIntent());
		assertTrue(waitFor(() -> User.getInfo().getHasBindDevice()));
		assertEquals("1", Store.str(Store.find("meters", "deviceSN", "LX20230001"), "userID"));
		// the scanner left with back brings no data: the page takes it without a crash and keeps its result
		shadowOf(form).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertEquals(10, shadowOf(form).getResultCode());
	}
}
