/*
 * Adds helpers that read a conversation's stored times back from the stub store and that record a
 * voice message through the chat screen's hold-to-talk button. login must run before any chat
 * screen is built, since the screens read the current user it sets.
 */
package com.landavia.mobile.user.doctor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;

import stubserver.Store;

/** Base of the chat tests: logs in as SplashActivity does; the chats' 8 s poll waits for the test's clock. */
@Config(shadows = ChatTestBase.PollClock.class)
public abstract class ChatTestBase extends AppTest {

	/**
	 * Background threads leave the clock to the test: a sleep under 8 s (NetworkHttp's pause) passes at once,
	 * a longer one (the chats' 8 s poll) lasts until the test moves the clock past its end.
	 */
	@Implements(SystemClock.class)
	public static class PollClock extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			// On the main thread the paused clock's own sleep is used, which advances the clock
			// instead of blocking.
			if (Looper.getMainLooper().isCurrentThread()) {
				ShadowPausedSystemClock.sleep(millis);
				return;
			}
			// For example, an 8000 ms poll asked for at uptime 1000 ends at 9000 and returns once
			// the test idles the main looper 8 s. A 500 ms pause gets end = now and returns at
			// once.
			long end = SystemClock.uptimeMillis() + (millis < 8000 ? 0 : millis);
			while (SystemClock.uptimeMillis() < end) {
				try {
					// Real 10 ms naps give the test thread time to move the clock meanwhile.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends the sleep early.
					return;
				}
			}
		}
	}

	protected static void login(String account, String password) {
		// A one-element array lets the anonymous listener keep the latest answer; onDao stores it
		// for the onComplete of the same request.
		final JSONObject[] got = new JSONObject[1];
		NetworkListener l = new NetworkListener() {
			public void onDao(int id, JSONObject json) {
				got[0] = json;
			}

			// Errors are ignored, so a failed login shows only as the wait below timing out.
			public void onError(int id, int code, String msg) {
			}

			public void onComplete(int id) {
				// Request 1 is the login. Its completion stores the id and token and chains the
				// user-info request as request 2 on this same listener, whose completion sets the
				// info and the current user.
				if (id == 1) {
					User.setUserID(JsonToModel.getUserID(got[0]).getUserID());
					User.setToken(JsonToModel.getUserID(got[0]).getToken());
					LandaviaApi.getUserInfo(User.getId(), 2, this);
				} else {
					User.setInfo(JsonToModel.getUserInfo(got[0]));
					User.setCurrentUser(User.createSubUser(RuntimeEnvironment.getApplication()));
				}
			}
		};
		// Cleared first so that the wait cannot pass on an earlier test's user.
		User.setCurrentUser(null);
		LandaviaApi.login(account, password, "2", 1, l);
		// Checking the mobile as well makes the wait pass only once this account's info has
		// arrived.
		assertTrue(waitFor(() -> User.getCurrentUser() != null && User.getInfo() != null && account.equals(User.getInfo().getMobile())));
	}

	/** The conversation's times on the server, oldest first. */
	protected static List<String> storedTimes(String box, String peer) {
		List<String> r = new ArrayList<String>();
		for (JsonElement e : Store.list("chats")) {
			JsonObject m = e.getAsJsonObject();
			// Only messages of user "1" in this box and with this peer are counted.
			if (box.equals(Store.str(m, "box")) && peer.equals(Store.str(m, "peer")) && "1".equals(Store.str(m, "userID")))
				r.add(Store.str(m, "time"));
		}
		// Natural String order, which matches time order only while the stored times all have the
		// same length.
		r.sort(null);
		return r;
	}

	/** A voice take of 100 AMR-NB 12.2k frames (2 s); Robolectric's recorder writes no file itself. */
	protected static File recordVoice(Activity a) throws Exception {
		a.findViewById(R.id.layout_voice).performClick();
		View button = a.findViewById(R.id.btn_voice);
		assertEquals(View.VISIBLE, button.getVisibility());
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		// A press released at once is rejected with this toast before any file is needed.
		assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
		File amr = new File(Environment.getExternalStorageDirectory(), "landavia.amr");
		// A 6-byte header plus 100 frames of 32 bytes each makes 3206 bytes; each frame starts
		// with 0x3C and the rest stays zero.
		byte[] data = new byte[6 + 32 * 100];
		System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, data, 0, 6);
		for (int i = 6; i < data.length; i += 32)
			data[i] = 0x3C;
		Files.write(amr.toPath(), data);
		touch(button, MotionEvent.ACTION_DOWN);
		// The button is held for 2 s of test clock before release, so the take counts as long
		// enough.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		touch(button, MotionEvent.ACTION_UP);
		return amr;
	}

	private static void touch(View v, int action) {
		// Down time and event time are both now, at point (5, 5) inside the button.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
	}
}
