/*
 * Supplies what the scan tests need before and during a scan. tapMenu logs in, builds the main
 * screen and taps a right-menu entry by its title. scan paints a QR code into a fake camera frame
 * and feeds it to the scanner's preview callback. tapMenu has to come first, because the scanner
 * is started by the tap it makes.
 */
package com.landavia.mobile.user.ZXing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.info.LoggedInTest;
import com.landavia.mobile.user.models.User;

/** The main screen's right-menu entries and the camera's view of a QR code, for the screens they open. */
public abstract class Scanning extends LoggedInTest {

	/** Logs in, opens the main screen and taps the right menu's entry with this title. */
	protected static HealthActivity tapMenu(String title) {
		login("13800000001", "123456");
		User.setAccounts("13800000001");
		HealthActivity home = Robolectric.buildActivity(HealthActivity.class).setup().get();
		ViewGroup entries = (ViewGroup) home.findViewById(R.id.right_entries);
		// Every child whose text matches is clicked, and every child is cast to TextView, so the
		// menu must hold only text entries.
		for (int i = 0; i < entries.getChildCount(); i++)
			if (((TextView) entries.getChildAt(i)).getText().toString().equals(title))
				entries.getChildAt(i).performClick();
		return home;
	}

	/** The scanner's camera shows this text as a QR code; the scanner finishes with what it read. */
	protected static void scan(CaptureDviceActivity scanner, String text) throws Exception {
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview);
		// Firing surfaceCreated on the fake holder's callbacks lets the scanner open its camera,
		// so the "camera" field read below is set.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(shadowOf(preview).getFakeSurfaceHolder());
		// One NV21-sized frame for 640×480: 640*480 = 307200 luminance bytes plus half that again
		// for colour, 460800 bytes in all, every byte set to white.
		byte[] yuv = new byte[640 * 480 * 3 / 2];
		Arrays.fill(yuv, (byte) 0xff);
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// Only the luminance plane is drawn, with the code centred: the 300×300 code starts at
		// column (640-300)/2 = 170 and row (480-300)/2 = 90, and dark modules become 0.
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				yuv[(y + 90) * 640 + x + 170] = qr.get(x, y) ? 0 : (byte) 0xff;
		shadowOf((Camera) ReflectionHelpers.getField(scanner, "camera")).invokePreviewCallback(yuv);
		// Decoding the frame ends the scanner at once with RESULT_OK, so no further frames are
		// needed.
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
	}
}
