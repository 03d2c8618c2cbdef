/*
 * Drives the update service end to end under Robolectric. A version check against the stub server
 * saves the update status and builds the start intent. The service then downloads the served
 * package, while a wrapping handler watches its progress messages and can hold the worker. The
 * tests cover pausing and resuming from the progress screen, a lost connection that stops the
 * service, a reconnect that restarts it from the saved status, and a restart that finds a finished
 * file that is no package. Every test resets the service's static set, downloader and state first,
 * because those fields outlive a single test.
 */
package com.landavia.mobile.user.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.services.LandaviaApi;

import stubserver.Store;
import stubserver.StubServer;

public class UpdateTest extends AppTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Notification id 100 is the one the service posts for the download; the installer check later
	 * requires it to be gone.
	 */
	final NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

	/** An UpdateService whose network stalls at 5%: its handler holds the worker after that report until let go. */
	static class Stall extends Handler {
		/**
		 * Kept so a test can send a second start command to the same service or destroy it.
		 */
		final ServiceController<UpdateService> service;
		/**
		 * The service's own handler: every message is forwarded here, so the service still sees
		 * each report.
		 */
		final Handler handler;
		/**
		 * Counted down once by the test; until then the thread that sent the 5% report stays
		 * blocked inside sendMessageAtTime.
		 */
		final CountDownLatch go = new CountDownLatch(1);
		/**
		 * Completed sizes from what==2 reports, in arrival order; synchronized because the
		 * reporting thread adds while the test thread reads.
		 */
		final List<Integer> sizes = Collections.synchronizedList(new ArrayList<Integer>());

		Stall(Intent start) {
			// The handler is swapped after create() but before startCommand, so no message of this
			// download can reach the real handler unobserved.
			service = Robolectric.buildService(UpdateService.class, start).create();
			handler = service.get().handler;
			service.get().handler = this;
			service.startCommand(0, 1);
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean sendMessageAtTime(Message m, long uptimeMillis) {
			// Only what==2 messages carry the progress map; all others are forwarded untouched.
			Map<String, Object> map = m.what == 2 ? (Map<String, Object>) m.obj : null;
			if (map != null)
				sizes.add((Integer) map.get("compeleteSize"));
			// m itself is never queued, because this override replaces the enqueueing, so a copy
			// addressed to the real handler is sent instead.
			boolean sent = handler.sendMessageAtTime(Message.obtain(handler, m.what, m.obj), uptimeMillis);
			// Holds at the first report where size*20 >= appSize, that is at least 5%: with
			// appSize 100000, a report of 5000 blocks and one of 4000 passes; the long multiply
			// keeps size*20 from overflowing int.
			if (map != null && (Integer) map.get("compeleteSize") * 20L >= (Integer) map.get("appSize"))
				try {
					// After countDown this returns at once, so every later report passes straight
					// through.
					go.await();
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching InterruptedException cleared.
					Thread.currentThread().interrupt();
				}
			return sent;
		}

		int stopped() {
			// The highest reported size is where the worker was held; Collections.max throws if no
			// report arrived.
			return Collections.max(sizes);
		}
	}

	@Before
	public void freshService() {
		// Static state lives on between tests in one JVM; a leftover serviceSet entry would make a
		// new start look like a duplicate and be ignored.
		UpdateService.serviceSet.clear();
		UpdateService.downloader = null;
		UpdateService.STATE = 0;
		DownTipActivity.isDownload = true;
		DownTipActivity.dlProgress = 0;
	}

	/** The version check as SplashActivity runs it, and the start of its "现在更新" (status saved as it saves it). */
	private Intent checkVersion() {
		// Raising the stub server's version makes the check find an update: "1.0.1" turns into 101
		// below.
		Store.db.getAsJsonObject("app").addProperty("version", "1.0.1");
		// A one-element array lets the anonymous listener hand its reply back to this method.
		final JSONObject[] reply = new JSONObject[1];
		LandaviaApi.getVersion(new NetworkListener() {
			public void onDao(int id, JSONObject json) {
				reply[0] = json;
			}
			public void onError(int id, int code, String msg) {
			}
			public void onComplete(int id) {
			}
		}, 1);
		assertTrue(waitFor(() -> reply[0] != null));
		String version = reply[0].optString("version"), file = reply[0].optString("file");
		// Dots are stripped to compare versions as integers, so "1.0.1" gives 101, which must
		// exceed the installed version number.
		int server = Integer.parseInt(version.replace(".", ""));
		assertTrue(server > UserApplication.getInstance().getVersion());
		// The saved status mirrors the intent extras; after a reconnect the app rebuilds the start
		// intent from these values.
		app.getSharedPreferences("USER_UPDATE_STATUS", Context.MODE_PRIVATE).edit().putBoolean("UPDATING", true)
				.putString("appName", "healthapp.apk").putInt("serverVersion", server).putString("versionStr", version)
				.putString("install_apk_name", file).commit();
		return new Intent(app, UpdateService.class).putExtra("appName", "healthapp.apk").putExtra("serverVersion", server)
				.putExtra("install_apk_name", file).putExtra("versionStr", version);
	}

	/** The installer gets the whole served file; the notification, the service's set and the saved status are cleared. */
	private void assertInstallerGetsFile() throws Exception {
		Intent[] install = new Intent[1];
		// The download may still be running, so the check repeats until the installer launch is
		// the next started activity.
		assertTrue(waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file is named after the server version, 101, inside the update cache path.
		assertTrue(install[0].getData().getPath().endsWith("/landavia/cache/update/userapp/101.apk"));
		// A byte-for-byte match with the served file proves that a resumed download continued
		// exactly where it stopped.
		assertArrayEquals(Files.readAllBytes(StubServer.file("/android/user/healthapp.apk")),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
		assertNull(shadowOf(notes).getNotification(100));
		assertTrue(UpdateService.serviceSet.isEmpty());
		// With a default of true, a missing key also fails: the flag must be stored as false.
		assertFalse(app.getSharedPreferences("USER_UPDATE_STATUS", 0).getBoolean("UPDATING", true));
	}

	private void network(int type, NetworkInfo.State state, NetworkInfo.DetailedState detail) {
		// Sets one network type's info, and makes it the active network only when it is connected;
		// a null active network means no connection at all.
		NetworkInfo info = ShadowNetworkInfo.newInstance(detail, type, 0, true, state);
		shadowOf(cm).setNetworkInfo(type, info);
		shadowOf(cm).setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? info : null);
	}

	@Test
	public void updateDownloadsPausesResumesAndGoesToInstaller() throws Exception {
		Intent start = checkVersion();
		Stall stall = new Stall(start);
		// Id 100 carries the download layout, and its content intent leads to the progress screen.
		Notification note = shadowOf(notes).getNotification(100);
		assertEquals(R.layout.notify_download_layout, note.contentView.getLayoutId());
		Intent tip = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(DownTipActivity.class.getName(), tip.getComponent().getClassName());
		DownTipActivity page = Robolectric.buildActivity(DownTipActivity.class, tip).setup().get();
		TextView begin = (TextView) page.findViewById(R.id.down_begin);
		// Stall holds the worker at the 5% report, so the progress settles at exactly 5.
		assertTrue(waitFor(() -> DownTipActivity.dlProgress == 5));
		assertEquals("Ver: 1.0.1", ((TextView) page.findViewById(R.id.verison_text)).getText().toString());

		// The first click pauses the download, and the button then shows the 下载 label.
		begin.performClick();
		assertEquals("下载", begin.getText().toString());
		// Releasing the worker while paused: from here only the pause can keep the download still.
		stall.go.countDown();
		// the same update started again while it is in the service's set is ignored: nothing moves
		stall.service.withIntent(start).startCommand(0, 2);
		// The sleep gives the worker time to move if it were going to; progress must still be 5
		// and no installer may have started.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(5, DownTipActivity.dlProgress);
		assertNull(shadowOf(app).getNextStartedActivity());

		// reports is the index that the first report after resuming will take.
		int stopped = stall.stopped(), reports = stall.sizes.size();
		// The second click resumes, and the label goes back to 暂停.
		begin.performClick();
		assertEquals("暂停", begin.getText().toString());
		assertInstallerGetsFile();
		// The first report after resuming lies above the stop point by at most 4096, so the
		// download went on from the saved offset instead of starting over.
		assertTrue(stall.sizes.get(reports) > stopped && stall.sizes.get(reports) <= stopped + 4096);
		assertEquals(100, DownTipActivity.dlProgress);
		// A finished download also closes the progress screen.
		assertTrue(page.isFinishing());
	}

	@Test
	public void networkBackResumesTheSavedUpdate() throws Exception {
		Stall stall = new Stall(checkVersion());
		// Waits until UpdateService.STATE reaches 3 before the network is cut.
		assertTrue(waitFor(() -> UpdateService.STATE == 3));
		// Both mobile and wifi are marked disconnected, with no active network, before the
		// connectivity broadcast goes out.
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED);
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// The app asks for the service to stop.
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The stop is only recorded, so the test destroys the service itself, then releases the
		// held worker so it runs into the stop.
		stall.service.destroy();
		stall.go.countDown();
		assertFalse(UpdateService.downloader.isdownloading());
		assertTrue(UpdateService.serviceSet.isEmpty());

		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// The restart intent is rebuilt from the saved status; its serverVersion of 101 matches
		// what checkVersion stored.
		Intent again = shadowOf(app).getNextStartedService();
		assertEquals(101, again.getIntExtra("serverVersion", 0));
		// A new Stall wraps the restarted service and is released at once, so the download runs
		// through to the installer.
		Stall resumed = new Stall(again);
		resumed.go.countDown();
		assertNotNull(shadowOf(notes).getNotification(100));
		assertInstallerGetsFile();
		// The resumed download's first report lies within 4096 above where the first service
		// stopped.
		assertTrue(resumed.sizes.get(0) > stall.stopped() && resumed.sizes.get(0) <= stall.stopped() + 4096);
	}

	@Test
	public void aFinishedFileThatIsNoPackageIsNotInstalled() throws Exception {
		// restarted by the system without an intent, the service starts nothing
		Robolectric.buildService(UpdateService.class).create().get().onStartCommand(null, 0, 1);
		assertNull(UpdateService.downloader);
		Intent start = checkVersion();
		ServiceController<UpdateService> first = Robolectric.buildService(UpdateService.class, start).create();
		// The real handler is captured before it is wrapped below.
		Handler h = first.get().handler;
		boolean[] done = new boolean[1];
		// the process ends as the last byte is written: the service never hears that the download finished
		first.get().handler = new Handler() {
			@Override
			public boolean sendMessageAtTime(Message m, long uptimeMillis) {
				// what==4 is recorded and swallowed: returning true without forwarding means the
				// real handler never receives it.
				done[0] |= m.what == 4;
				return m.what == 4 || h.sendMessageAtTime(Message.obtain(h, m.what, m.obj), uptimeMillis);
			}
		};
		first.startCommand(0, 1);
		assertTrue(waitFor(() -> done[0]));
		// Destroying the service removes it, so the next start is not taken for a duplicate.
		first.destroy();
		// started again, the service finds the file finished, but the served file is no package: nothing is installed
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 2);
		// The saved status is cleared even though the installer never starts.
		assertTrue(waitFor(() -> !app.getSharedPreferences("USER_UPDATE_STATUS", 0).getBoolean("UPDATING", true)));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
