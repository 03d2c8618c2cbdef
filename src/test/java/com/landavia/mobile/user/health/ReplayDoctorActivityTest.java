/*
 * Builds the doctor reply form, taps its first photo slot and plays the source dialog, album and
 * crop screens through the shared helpers. It then checks that the second slot has appeared and
 * that a long press on the filled slot reports the event consumed.
 */
package com.landavia.mobile.user.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.view.View;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.healthrecord.RecordsBase;

/** The doctor reply form: photos picked into its two slots, a long press deletes one. */
public class ReplayDoctorActivityTest extends RecordsBase {

	@Test
	public void aLongPressOnAPhotoIsTakenForTheDeleteAlone() {
		ReplayDoctorActivity a = Robolectric.buildActivity(ReplayDoctorActivity.class).setup().get();
		View photo = a.findViewById(R.id.image_pic1);
		// The click opens the source dialog that choose waits for. Only after the crop answers
		// does the second slot become visible.
		photo.performClick();
		choose("手机相册");
		pickPhoto(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.image_pic2).getVisibility());
		// consumed, so the tap's click does not open the picker beside the delete dialog
		assertTrue(photo.performLongClick());
	}
}
