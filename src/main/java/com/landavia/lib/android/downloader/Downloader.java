/*
 * Each start runs begin on its own thread. begin loads or creates the part table, sizes the file,
 * and starts one fetch thread for each unfinished part. Fetch threads write into the file at their
 * own offsets and report each block through progress, which, under the object's lock, moves the
 * counters, saves the part's progress and decides completion. The state and the run counter let
 * pause or a new start stop older threads, which check both before counting each block. All
 * instances made with the same application context share one Dao.
 */
package com.landavia.lib.android.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads one URL into a local file on threadcount threads, each fetching its part with an HTTP Range request.
 * The parts' progress is kept per URL in SQLite, so a paused or cut-off download goes on where it stopped.
 * Handler messages: 2 progress (map compeleteSize, appSize, length), 4 finished (obj = local file),
 * 5 interrupted, 6 already complete.
 */
public class Downloader {
	private static final int INIT = 1, DOWNLOADING = 2, PAUSE = 3;
	/**
	 * There is one helper per application context, so downloaders share one helper and its
	 * database. It is replaced when a different application context arrives.
	 */
	private static Dao shared;
	private final Dao dao;
	private final String urlstr, localfile;
	private final int threadcount;
	private final Handler mHandler;
	private volatile int state = INIT;
	/** Counts the starts; a thread of an earlier start stops at its next block. */
	private int run;
	private int appSize, compeleteSize;

	public Downloader(String urlstr, String localfile, int threadcount, Context context, Handler mHandler) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.mHandler = mHandler;
		synchronized (Downloader.class) {
			if (shared == null || shared.app != context.getApplicationContext()) {
				shared = new Dao(context.getApplicationContext());
			}
			dao = shared;
		}
	}

	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	public synchronized void download() {
		if (state == DOWNLOADING) {
			return;
		}
		state = DOWNLOADING;
		// Each start gets its own number. Threads of an earlier start see a different run and stop
		// at their next block without reporting.
		final int r = ++run;
		new Thread(() -> begin(r)).start();
	}

	public synchronized void pause() {
		state = PAUSE;
	}

	/** Drops the saved progress of the URL. */
	public void delete(String urlstr) {
		dao.delete(urlstr);
	}

	public synchronized void reset() {
		state = INIT;
	}

	/** Reads the saved parts (or splits a new download into parts) and starts a thread for each unfinished one. */
	private void begin(int r) {
		try {
			List<long[]> parts = dao.parts(urlstr);
			File file = new File(localfile);
			// With no saved parts or no file, the download starts over: the size is fetched, the
			// file is set to that length, and the saved rows are replaced by a fresh split.
			if (parts.isEmpty() || !file.isFile()) {
				long size = length();
				file.getParentFile().mkdirs();
				RandomAccessFile raf = new RandomAccessFile(file, "rwd");
				raf.setLength(size);
				raf.close();
				dao.delete(urlstr);
				parts.clear();
				long block = size / threadcount;
				for (int i = 0; i < threadcount; i++) {
					// Each part is {thread, first byte, last byte, bytes done}, and the last part
					// takes the remainder. For example, size 10 on 3 threads gives a block of 3
					// and the parts 0-2, 3-5 and 6-9.
					parts.add(new long[] { i, i * block, i == threadcount - 1 ? size - 1 : (i + 1) * block - 1, 0 });
				}
				dao.save(urlstr, parts);
			}
			synchronized (this) {
				// A later start has begun in the meantime, so this one leaves the work to it.
				if (r != run) {
					return;
				}
				// The totals are rebuilt from the parts: appSize is the sum of the part lengths,
				// and compeleteSize is the bytes already done.
				appSize = compeleteSize = 0;
				for (long[] p : parts) {
					appSize += p[2] - p[1] + 1;
					compeleteSize += p[3];
				}
				// With nothing left to fetch, message 6 is sent and the state goes back to INIT
				// without starting any threads.
				if (compeleteSize == appSize) {
					state = INIT;
					mHandler.sendEmptyMessage(6);
					return;
				}
			}
			for (final long[] p : parts) {
				// A part is unfinished while its next byte, start plus done, is not past its end.
				if (p[1] + p[3] <= p[2]) {
					new Thread(() -> fetch(r, p)).start();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			interrupted(r);
		}
	}

	/** The file's size, from the Content-Range of a one-byte request. */
	private long length() throws IOException {
		HttpURLConnection c = open("bytes=0-0");
		try {
			String range = c.getHeaderField("Content-Range");
			// A server that ignores Range answers 200 without a Content-Range, and begin then
			// reports the download as interrupted.
			if (c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL || range == null) {
				throw new IOException("no range for " + urlstr + ": HTTP " + c.getResponseCode());
			}
			// The total is read after the slash; for example, "bytes 0-0/1048576" gives 1048576.
			return Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
		} finally {
			c.disconnect();
		}
	}

	private HttpURLConnection open(String range) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(urlstr).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(10000);
		c.setRequestProperty("Range", range);
		return c;
	}

	/** Fetches the rest of one part {thread, start, end, done} into its place in the file. */
	private void fetch(int r, long[] p) {
		HttpURLConnection c = null;
		try {
			// Only the bytes not yet done are asked for; for example, start 300, done 100 and end
			// 599 give bytes=400-599.
			c = open("bytes=" + (p[1] + p[3]) + "-" + p[2]);
			if (c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			InputStream in = c.getInputStream();
			RandomAccessFile raf = new RandomAccessFile(localfile, "rwd");
			try {
				// Writing starts at the part's first unfinished byte in the file begin sized, so
				// no two parts overlap.
				raf.seek(p[1] + p[3]);
				byte[] buffer = new byte[4096];
				int length;
				while ((length = in.read(buffer)) != -1) {
					raf.write(buffer, 0, length);
					// When stopped by a pause or a newer start, the thread returns without
					// reporting an interruption. The saved progress is picked up by the next
					// start.
					if (!progress(r, p, length)) {
						return;
					}
				}
			} finally {
				raf.close();
				in.close();
			}
			// The stream ended before the part's last byte, so this counts as an interruption.
			if (p[1] + p[3] <= p[2]) {
				throw new IOException("cut off at " + (p[1] + p[3]));
			}
		} catch (IOException e) {
			e.printStackTrace();
			interrupted(r);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/** Counts a written block and reports it (outside the lock); false when this start was paused or replaced. */
	private boolean progress(int r, long[] p, int length) {
		Map<String, Object> map = new HashMap<String, Object>();
		boolean finished;
		synchronized (this) {
			if (r != run || state != DOWNLOADING) {
				return false;
			}
			p[3] += length;
			compeleteSize += length;
			// Progress is saved for every block, so a restart resumes after the last counted
			// block.
			dao.update(urlstr, p[0], p[3]);
			map.put("compeleteSize", compeleteSize);
			map.put("appSize", appSize);
			map.put("length", length);
			// Only the block that completes the total sees finished as true and sets INIT, so only
			// one thread sends message 4.
			finished = compeleteSize == appSize;
			if (finished) {
				state = INIT;
			}
		}
		mHandler.obtainMessage(2, map).sendToTarget();
		if (finished) {
			mHandler.obtainMessage(4, localfile).sendToTarget();
		}
		return true;
	}

	private synchronized void interrupted(int r) {
		// Only the first failure of the current start sends message 5. It resets the state to
		// INIT, so the other threads stop at their next block and any later failures stay silent.
		if (r == run && state == DOWNLOADING) {
			state = INIT;
			mHandler.sendEmptyMessage(5);
		}
	}

	/** Progress table: one row per URL and part. */
	private static class Dao extends SQLiteOpenHelper {
		/**
		 * This is the application context the helper was made for; the Downloader constructor
		 * compares against it to decide whether to reuse the helper.
		 */
		final Context app;

		Dao(Context app) {
			super(app, "download.db", null, 1);
			this.app = app;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The key (url, thread_id) gives one row per part. Inserting a pair that already
			// exists fails and returns -1, so begin deletes the URL's rows before saving new ones.
			db.execSQL("CREATE TABLE download_info (url TEXT, thread_id INTEGER, start_pos INTEGER, end_pos INTEGER,"
					+ " compelete_size INTEGER, PRIMARY KEY (url, thread_id))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Parts come back ordered by thread id, and an unknown URL gives an empty list.
		 */
		synchronized List<long[]> parts(String url) {
			List<long[]> parts = new ArrayList<long[]>();
			Cursor c = getReadableDatabase().query("download_info",
					new String[] { "thread_id", "start_pos", "end_pos", "compelete_size" }, "url = ?",
					new String[] { url }, null, null, "thread_id");
			while (c.moveToNext()) {
				parts.add(new long[] { c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3) });
			}
			c.close();
			return parts;
		}

		synchronized void save(String url, List<long[]> parts) {
			for (long[] p : parts) {
				ContentValues v = new ContentValues();
				v.put("url", url);
				v.put("thread_id", p[0]);
				v.put("start_pos", p[1]);
				v.put("end_pos", p[2]);
				v.put("compelete_size", p[3]);
				getWritableDatabase().insert("download_info", null, v);
			}
		}

		synchronized void update(String url, long thread, long done) {
			ContentValues v = new ContentValues();
			v.put("compelete_size", done);
			getWritableDatabase().update("download_info", v, "url = ? AND thread_id = ?",
					new String[] { url, String.valueOf(thread) });
		}

		synchronized void delete(String url) {
			getWritableDatabase().delete("download_info", "url = ?", new String[] { url });
		}
	}
}
