/*
 * Shared steps for the records tests. Each helper runs a real app call or plays a system screen
 * through Robolectric shadows, asserting the expected intent before answering it. follow and
 * pickPhoto consume the parent's next started intents, so a test must call them in the order the
 * app starts screens. Results go back through back, which requires the child to have finished.
 */
package com.landavia.mobile.user.healthrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;

import stubserver.Store;

/** The records tests' shared steps: log in as the app does, follow started screens, answer the system's photo screens. */
public abstract class RecordsBase extends AppTest {

	/** Logs in 13800000001 through the login and user-info calls, as SplashActivity does. */
	protected static void login() {
		final AtomicReference<JSONObject> reply = new AtomicReference<JSONObject>();
		NetworkListener l = new NetworkListener() {
			public void onDao(int id, JSONObject json) {
				reply.set(json);
			}

			// Errors and completions are ignored, so a failed call never sets reply and the wait
			// fails.
			public void onError(int id, int code, String msg) {
			}

			public void onComplete(int id) {
			}
		};
		LandaviaApi.login("13800000001", "123456", "2", 1, l);
		assertTrue(waitFor(() -> reply.get() != null));
		// getAndSet clears the holder so the next wait cannot see the login reply again.
		User.setUserID(JsonToModel.getUserID(reply.getAndSet(null)).getUserID());
		LandaviaApi.getUserInfo(User.getId(), 2, l);
		assertTrue(waitFor(() -> reply.get() != null));
		User.setInfo(JsonToModel.getUserInfo(reply.get()));
		// The current user is built from the info stored on the line before, so setInfo must come
		// first.
		User.setCurrentUser(User.createSubUser(RuntimeEnvironment.getApplication()));
	}

	/** Starts the screen the parent started last, which must be of class cls. */
	protected static <T extends Activity> T follow(Activity parent, Class<T> cls) {
		// Takes the next queued intent and builds the activity from that exact intent, so its
		// extras arrive as the parent set them.
		Intent intent = shadowOf(parent).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the child's result to the parent for the request that started it. */
	protected static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child's own start intent is passed as the request, so receiveResult can match it to
		// the parent's pending request.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Waits, without running the main looper, until an answer (a picture's) waits on it. */
	protected static boolean answerWaits() throws InterruptedException {
		// Polls every 20 ms for up to 15 seconds. It returns true once a task is queued on the
		// main looper and false if the looper stays idle. The looper is never run here, so the
		// answer stays held back.
		long end = System.currentTimeMillis() + 15000;
		while (ShadowLooper.shadowMainLooper().isIdle() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return !ShadowLooper.shadowMainLooper().isIdle();
	}

	/** Writes text in a WriteDes the parent started last and hands its answer back. */
	protected static void write(Activity parent, String text) {
		WriteDes des = follow(parent, WriteDes.class);
		((android.widget.EditText) des.findViewById(R.id.et_des)).setText(text);
		des.findViewById(R.id.function).performClick();
		back(parent, des);
	}

	/** Picks the row with this text in the choice dialog, once it shows. */
	protected static void choose(String text) {
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.choice_list) != null));
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list);
		// Clicks the first matching row only. With no match, the test fails naming the text.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, 0);
				return;
			}
		throw new AssertionError("no choice " + text);
	}

	/** Plays the album and the system crop after "手机相册" was chosen: the crop answers with a 200x200 picture. */
	protected static void pickPhoto(Activity parent) {
		// The album is started through a chooser and answers with a content URI. The app then
		// starts the crop screen, whose data extra carries the bitmap.
		Intent album = shadowOf(parent).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, album.getAction());
		shadowOf(parent).receiveResult(album, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(parent).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(parent).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
	}

	/** The stored records of the user, newest last. */
	protected static JsonArray hrecords() {
		return Store.list("hrecords");
	}

	protected static String str(JsonObject o, String key) {
		return Store.str(o, key);
	}
}
