/*
 * Tests Downloader's resume and failure reports by recording every handler message instead of
 * delivering it. The first test pauses a download at its first progress report, resumes it with a
 * new Downloader, checks the file, then repeats after delete; the second checks that a missing
 * file yields one what-5 message.
 */
package com.landavia.lib.android.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landavia.mobile.user.AppTest;

import stubserver.StubServer;

public class DownloaderTest extends AppTest {
	static final String URL = "http://downloads.example/android/forum/forumapp.apk";
	final List<Object[]> got = Collections.synchronizedList(new ArrayList<Object[]>());
	/** Paused by its first progress report, on its own thread. */
	volatile Downloader pauseAtFirst;
	/**
	 * Overriding sendMessageAtTime records each message on the sender's thread and never queues it
	 * to the main looper, so the pause happens inside the download's own progress report.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public boolean sendMessageAtTime(Message m, long uptimeMillis) {
			if (m.what == 2 && pauseAtFirst != null) {
				pauseAtFirst.pause();
				pauseAtFirst = null;
			}
			got.add(new Object[] { m.what, m.obj });
			return true;
		}
	};
	final Context context = RuntimeEnvironment.getApplication();

	private boolean has(int what) {
		// Copies the synchronized list first so the stream does not race with downloader threads
		// adding to it.
		return new ArrayList<Object[]>(got).stream().anyMatch(m -> (Integer) m[0] == what);
	}

	/** The compeleteSize of each progress report, in the order they came. */
	@SuppressWarnings("unchecked")
	private List<Integer> done() {
		List<Integer> sizes = new ArrayList<Integer>();
		for (Object[] m : new ArrayList<Object[]>(got))
			if ((Integer) m[0] == 2)
				sizes.add((Integer) ((Map<String, Object>) m[1]).get("compeleteSize"));
		return sizes;
	}

	@Test
	public void pausedDownloadResumesWhereItStoppedInANewDownloader() throws Exception {
		byte[] served = Files.readAllBytes(StubServer.file("/android/forum/forumapp.apk"));
		File file = new File(context.getCacheDir(), "forum.apk");
		Downloader first = pauseAtFirst = new Downloader(URL, file.getPath(), 2, context, handler);
		first.download();
		assertTrue(first.isdownloading());
		assertTrue(waitFor(() -> has(2)));
		assertFalse(first.isdownloading());
		// Lets reports already under way after the pause arrive before the largest size is taken.
		Thread.sleep(300);
		int stopped = Collections.max(done());
		assertTrue(stopped + " of " + served.length, stopped > 0 && stopped < served.length / 2);
		assertFalse(has(4));

		got.clear();
		Downloader again = new Downloader(URL, file.getPath(), 2, context, handler);
		again.download();
		assertTrue(waitFor(() -> has(4)));
		// The new Downloader's first report lies past the paused size and at most 2 * 4096 bytes
		// further, so it resumed instead of restarting.
		assertTrue(done().get(0) > stopped && done().get(0) <= stopped + 2 * 4096);
		assertEquals(served.length, (int) Collections.max(done()));
		assertEquals(file.getPath(), new ArrayList<Object[]>(got).stream().filter(m -> (Integer) m[0] == 4).findFirst().get()[1]);
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));

		got.clear();
		// Downloading a finished file again waits for what 6; after delete the next run starts
		// over, so its first report is at most 2 * 4096.
		again.download();
		assertTrue(waitFor(() -> has(6)));
		again.delete(URL);
		got.clear();
		again.download();
		assertTrue(waitFor(() -> has(4)));
		assertTrue(done().get(0) <= 2 * 4096);
	}

	@Test
	public void missingFileIsReportedInterrupted() {
		Downloader d = new Downloader("http://downloads.example/android/none.apk",
				new File(context.getCacheDir(), "none.apk").getPath(), 1, context, handler);
		d.download();
		assertTrue(waitFor(() -> has(5)));
		assertFalse(d.isdownloading());
		// Exactly one message: no progress report comes before the interruption.
		assertEquals(1, got.size());
	}
}
