package com.landavia.lib.android.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landavia.mobile.user.AppTest;

import stubserver.StubServer;

public class DownloaderTest extends AppTest {
	static final String URL = "http://downloads.example/android/forum/forumapp.apk";
	final List<Object[]> got = new ArrayList<Object[]>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			got.add(new Object[] { m.what, m.obj });
		}
	};
	final Context context = RuntimeEnvironment.getApplication();

	private boolean has(int what) {
		return got.stream().anyMatch(m -> (Integer) m[0] == what);
	}

	@SuppressWarnings("unchecked")
	private int done(int index) {
		List<Object[]> progress = new ArrayList<Object[]>();
		got.stream().filter(m -> (Integer) m[0] == 2).forEach(progress::add);
		return (Integer) ((Map<String, Object>) progress.get(index < 0 ? progress.size() + index : index)[1]).get("compeleteSize");
	}

	@Test
	public void pausedDownloadResumesWhereItStoppedInANewDownloader() throws Exception {
		byte[] served = Files.readAllBytes(StubServer.file("/android/forum/forumapp.apk"));
		File file = new File(context.getCacheDir(), "forum.apk");
		Downloader first = new Downloader(URL, file.getPath(), 2, context, handler);
		first.download();
		assertTrue(first.isdownloading());
		assertTrue(waitFor(() -> has(2)));
		first.pause();
		assertFalse(first.isdownloading());
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		int stopped = done(-1);
		assertTrue(stopped + " of " + served.length, stopped > 0 && stopped < served.length);
		assertFalse(has(4));

		got.clear();
		Downloader again = new Downloader(URL, file.getPath(), 2, context, handler);
		again.download();
		assertTrue(waitFor(() -> has(4)));
		assertTrue(done(0) > stopped && done(0) <= stopped + 4096);
		assertEquals(served.length, done(-1));
		assertEquals(file.getPath(), got.get(got.size() - 1)[1]);
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));

		got.clear();
		again.download();
		assertTrue(waitFor(() -> has(6)));
		again.delete(URL);
		got.clear();
		again.download();
		assertTrue(waitFor(() -> has(4)));
		assertTrue(done(0) <= 2 * 4096);
	}

	@Test
	public void missingFileIsReportedInterrupted() {
		Downloader d = new Downloader("http://downloads.example/android/none.apk",
				new File(context.getCacheDir(), "none.apk").getPath(), 1, context, handler);
		d.download();
		assertTrue(waitFor(() -> has(5)));
		assertFalse(d.isdownloading());
		assertEquals(1, got.size());
	}
}
