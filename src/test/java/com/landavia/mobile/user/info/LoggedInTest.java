package com.landavia.mobile.user.info;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.models.LoginModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;

/** Tests of issue 8's screens: they log in through the app's own calls, as SplashActivity does. */
public abstract class LoggedInTest extends AppTest {

	protected static void login(String account, String password) {
		final boolean[] done = new boolean[1];
		LandaviaApi.login(account, password, "2", 1, new NetworkListener() {
			public void onDao(int id, JSONObject json) {
				LoginModel m = JsonToModel.getUserID(json);
				User.setUserID(m.getUserID());
				User.setToken(m.getToken());
			}

			public void onComplete(int id) {
				LandaviaApi.getUserInfo(User.getId(), 2, new NetworkListener() {
					public void onDao(int id, JSONObject json) {
						User.setInfo(JsonToModel.getUserInfo(json));
					}

					public void onComplete(int id) {
						User.setCurrentUser(User.createSubUser(RuntimeEnvironment.getApplication()));
						done[0] = true;
					}

					public void onError(int id, int code, String msg) {
					}
				});
			}

			public void onError(int id, int code, String msg) {
			}
		});
		assertTrue("login " + account, waitFor(() -> done[0]));
		User.setPass(password);
	}
}
