/*
 * Drives the QR-scan entry of the main screen's right menu from start to finish. scanFromMenu
 * opens the scanner from the menu and lets its camera read the given text through Scanning.scan.
 * It then hands the scanner's result back to the main screen and builds the result screen that the
 * main screen starts. One test follows text that the app treats as a link, and the other follows
 * text it only shows.
 */
package com.landavia.mobile.user.ZXing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.HealthActivity;

public class ScanLinkTest extends Scanning {

	/** Scans the text from the right menu's entry and returns the result screen it opens. */
	private static ZXingUtilOptionActivity scanFromMenu(String text) throws Exception {
		HealthActivity home = tapMenu("扫一扫");
		IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		CaptureDviceActivity scanner = Robolectric.buildActivity(CaptureDviceActivity.class, asked.intent).setup().get();
		scan(scanner, text);
		// The main screen learns of the scan only through its result callback, so the scanner's
		// result intent is delivered to it by hand. The screen it starts in answer is the one
		// built next.
		shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		Intent shown = shadowOf(home).getNextStartedActivity();
		ZXingUtilOptionActivity result = Robolectric.buildActivity(ZXingUtilOptionActivity.class, shown).setup().get();
		assertEquals(text, ((TextView) result.findViewById(R.id.message)).getText().toString());
		return result;
	}

	@Test
	public void scannedLinkIsOfferedAndOpened() throws Exception {
		ZXingUtilOptionActivity result = scanFromMenu("www.healthapp.example/sunCenter");
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否打开链接？\nwww.healthapp.example/sunCenter", ((TextView) ask.findViewById(R.id.dialog_context)).getText().toString());
		ask.findViewById(R.id.confirm).performClick();
		Intent view = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://www.healthapp.example/sunCenter", view.getAction() + " " + view.getData());
		assertTrue(result.isFinishing());
	}

	@Test
	public void scannedTextThatIsNoLinkIsOnlyShown() throws Exception {
		ZXingUtilOptionActivity result = scanFromMenu("LX20230001");
		// A plain code such as this one raises no confirmation dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
		result.findViewById(R.id.left).performClick();
		assertTrue(result.isFinishing());
	}
}
