package com.landavia.mobile.user.doctor.service;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;

/** Base of the chat tests: logs in as SplashActivity does; the chats' 8 s poll waits for the test's clock. */
@Config(shadows = ChatTestBase.PollClock.class)
public abstract class ChatTestBase extends AppTest {

	/** A background sleep of 8 s or more (the chats' poll) lasts until the test moves the clock past it. */
	@Implements(SystemClock.class)
	public static class PollClock extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			if (millis < 8000 || Looper.getMainLooper().isCurrentThread()) {
				ShadowPausedSystemClock.sleep(millis);
				return;
			}
			long end = SystemClock.uptimeMillis() + millis;
			while (SystemClock.uptimeMillis() < end) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	protected static void login(String account, String password) {
		final org.json.JSONObject[] got = new org.json.JSONObject[1];
		NetworkListener l = new NetworkListener() {
			public void onDao(int id, org.json.JSONObject json) {
				got[0] = json;
			}

			public void onError(int id, int code, String msg) {
			}

			public void onComplete(int id) {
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
		User.setCurrentUser(null);
		LandaviaApi.login(account, password, "2", 1, l);
		assertTrue(waitFor(() -> User.getCurrentUser() != null && User.getInfo() != null && account.equals(User.getInfo().getMobile())));
	}
}
