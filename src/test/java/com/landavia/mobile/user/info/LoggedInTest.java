/*
 * Gives its tests a session and a way to run app requests synchronously. login and call both hand
 * a listener to an app request and block on waitFor until a callback sets a flag. login chains the
 * user-info request from the login's completion. By the time it returns, User holds the id, token,
 * info and current user.
 */
package com.landavia.mobile.user.info;

import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.models.LoginModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;

/** Tests of the profile, family, follower and device screens: they log in through the app's own calls, as SplashActivity does. */
public abstract class LoggedInTest extends AppTest {

	/** The phone has its SD card in: image downloads are cached there. */
	@Before
	public void mountSdCard() {
		// Runs before every test, so the cache directory is writable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs one of the app's own server calls and waits for its answer; the error text, or null on success. */
	protected static String call(Consumer<NetworkListener> request) {
		// Slot 0 holds the error text and slot 1 marks that a callback ended the request. Returned
		// data is ignored.
		final String[] result = new String[2];
		request.accept(new NetworkListener() {
			public void onDao(int id, JSONObject json) {
			}

			public void onComplete(int id) {
				result[1] = "done";
			}

			public void onError(int id, int code, String msg) {
				result[0] = msg;
				result[1] = "done";
			}
		});
		assertTrue(waitFor(() -> result[1] != null));
		return result[0];
	}

	/** Opens the main screen and taps the right-menu entry with this label; the intent it starts. */
	protected static Intent fromRightMenu(String label) {
		return fromRightMenu(Robolectric.buildActivity(HealthActivity.class).setup().get(), label);
	}

	/** Taps the right-menu entry with this label on a main screen already open; the intent it starts. */
	protected static Intent fromRightMenu(HealthActivity home, String label) {
		// Clicks every entry whose text equals the label. If none matches, the result is whatever
		// the screen started last, or null.
		ViewGroup entries = home.findViewById(R.id.right_entries);
		for (int i = 0; i < entries.getChildCount(); i++)
			if (label.equals(((TextView) entries.getChildAt(i)).getText().toString()))
				entries.getChildAt(i).performClick();
		return Shadows.shadowOf(home).getNextStartedActivity();
	}

	protected static void login(String account, String password) {
		final boolean[] done = new boolean[1];
		LandaviaApi.login(account, password, "2", 1, new NetworkListener() {
			public void onDao(int id, JSONObject json) {
				LoginModel m = JsonToModel.getUserID(json);
				User.setUserID(m.getUserID());
				User.setToken(m.getToken());
			}

			public void onComplete(int id) {
				// Started from onComplete, using the id that onDao stored.
				LandaviaApi.getUserInfo(User.getId(), 2, new NetworkListener() {
					public void onDao(int id, JSONObject json) {
						User.setInfo(JsonToModel.getUserInfo(json));
					}

					public void onComplete(int id) {
						User.setCurrentUser(User.createSubUser(RuntimeEnvironment.getApplication()));
						// done is set only here, after the current user has been built from the
						// stored info.
						done[0] = true;
					}

					public void onError(int id, int code, String msg) {
					}
				});
			}

			public void onError(int id, int code, String msg) {
			}
		});
		// The message names the account, so a failure among several logins can be told apart.
		assertTrue("login " + account, waitFor(() -> done[0]));
		User.setPass(password);
	}
}
