/*
 * Simulates a glucose meter on the headphone jack. A shadow AudioTrack hands each written buffer
 * to a Meter, which decodes frames from the left channel and queues its answers. A shadow
 * AudioRecord source then feeds those answers back as microphone reads. A shadow clock adds up
 * main-thread sleeps, so a test can require that the screen never froze. The tests cover readings
 * after one handshake answered with a bad CRC, an answer split across two reads, a handshake that
 * always fails, and the error report sent with that failure's phone record.
 */
package com.landavia.mobile.user.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gartavik.audiostream.FrameState;
import com.gartavik.audiostream.Meteorological360;
import com.gartavik.audiostream.Utility;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.info.LoggedInTest;

import stubserver.Store;

@Config(shadows = { AudioMeterTest.MeterTrack.class, AudioMeterTest.MeterClock.class })
public class AudioMeterTest extends LoggedInTest {
	// Robolectric creates the shadow AudioTrack itself, so it can only reach the meter through
	// this static field, which open() sets.
	static Meter meter;

	/** Counts the milliseconds the main thread sleeps: the screen stays frozen that long. */
	@Implements(SystemClock.class)
	public static class MeterClock extends ShadowPausedSystemClock {
		/**
		 * Reset by open() for each test.
		 */
		static long mainSleep;

		@Implementation
		protected static void sleep(long millis) {
			if (Looper.getMainLooper().isCurrentThread())
				mainSleep += millis;
			ShadowPausedSystemClock.sleep(millis);
		}
	}

	/** The phone's headphone output: a write takes the time its samples play; the meter hears them once played. */
	@Implements(AudioTrack.class)
	public static class MeterTrack extends ShadowAudioTrack {
		/**
		 * buf keeps samples not yet decoded between writes; played holds the previous write's
		 * data.
		 */
		private short[] buf = new short[0], played = new short[0];

		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			// The meter hears the previous write, not this one: samples count as heard only once
			// their playing time has passed.
			buf = meter.hear(buf, played);
			// Copied, so later changes to data by the writer cannot alter what is heard next time.
			played = Arrays.copyOfRange(data, off, off + size);
			try {
				// The sleep lasts size*1000/88200 ms, so a write of 8820 shorts takes 100 ms.
				Thread.sleep(size * 1000L / 88200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}

	/** The audio-jack meter: reads the phone's frames from the left channel, answers into the microphone. */
	static class Meter implements ShadowAudioRecord.AudioRecordSource {
		final BlockingQueue<short[]> mic = new LinkedBlockingQueue<>();
		/**
		 * Decoded payloads in hex, plus a "ready" marker; synchronized because the track's thread
		 * adds while the test thread reads.
		 */
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Reading payloads still to send, used up in order.
		 */
		final List<String> readings = new ArrayList<>();
		/**
		 * How many handshakes still get a bad CRC; Integer.MAX_VALUE means the handshake never
		 * succeeds.
		 */
		int badShakes;
		/** Each answer reaches the microphone in two reads, cut two thirds of the way in. */
		boolean split;

		Meter(int badShakes, String... readings) {
			this.badShakes = badShakes;
			this.readings.addAll(Arrays.asList(readings));
		}

		/** Decodes a track's kept samples plus the left channel of these; returns the samples to keep. */
		synchronized short[] hear(short[] buf, short[] stereo) {
			// Only even-index (left) samples are appended: a 6-short stereo buffer adds 3.
			short[] b = Arrays.copyOf(buf, buf.length + stereo.length / 2);
			for (int i = 0; i < stereo.length / 2; i++)
				b[buf.length + i] = stereo[2 * i];
			FrameState fs = new FrameState();
			// The loop runs while a whole frame decodes; each success drops samples up to the
			// frame's end index and resets the state before looking for the next one.
			for (Utility.judeFrame(b, b.length, fs); fs.getState() == FrameState.STATE_SUCCESS; Utility.judeFrame(b, b.length, fs)) {
				byte[] f = fs.getDifmans();
				StringBuilder hex = new StringBuilder();
				// Bytes 3 to length-2 are the payload: the three header bytes and the last check
				// byte are skipped, matching the layout send() builds.
				for (int i = 3; i < f.length - 1; i++)
					hex.append(String.format("%02x", f[i]));
				answer(hex.toString());
				b = Arrays.copyOfRange(b, fs.getIndex(), b.length);
				fs.reset();
			}
			// Keeps everything from a started partial frame; otherwise keeps only the last 64
			// samples, so a frame start cut at the end survives while the buffer stays bounded.
			return Arrays.copyOfRange(b, fs.getState() == FrameState.STATE_ONEFRAME ? fs.getIndex() : Math.max(0, b.length - 64), b.length);
		}

		/** Handshake, ready on the phone's first request, then paper in and a reading per acknowledged step. */
		void answer(String f) {
			heard.add(f);
			if (f.equals("676c666c6b0a"))
				send("676c666c6b0b", badShakes-- > 0);
			else if (f.equals("676c706c6b0a") && !heard.contains("ready"))
				send(heard.add("ready") ? "676c6d6c6b0a" : "", false);
			else if ((f.equals("676c6d6c6b0b") || f.matches("676c6e.*0b")) && !readings.isEmpty())
				send("676c6961700a", false);
			else if (f.equals("676c6961700b") && !readings.isEmpty())
				send("676c6e" + readings.remove(0) + "0a", false);
		}

		void send(String hex, boolean badCrc) {
			// Frame layout: byte 1, two length bytes, the payload, then a CRC-8 over everything
			// before it.
			byte[] p = MainStartView.hex2byte(hex), len = Utility.intToTwoBytes(p.length), f = new byte[p.length + 4];
			f[0] = 1;
			f[1] = len[0];
			f[2] = len[1];
			System.arraycopy(p, 0, f, 3, p.length);
			// badCrc flips the CRC's lowest bit, so the frame still decodes but fails its check.
			f[f.length - 1] = (byte) (Utility.crc_8(f, f.length - 1) ^ (badCrc ? 1 : 0));
			// The frame is encoded to stereo PCM, then only even-index samples are kept for the
			// mic.
			short[] st = Utility.difman2pcm(f), m = new short[st.length / 2];
			for (int i = 0; i < m.length; i++)
				m[i] = st[2 * i];
			// With split on, a 300-sample answer arrives as 200 and then 100 samples.
			mic.add(split ? Arrays.copyOf(m, m.length * 2 / 3) : m);
			if (split)
				mic.add(Arrays.copyOfRange(m, m.length * 2 / 3, m.length));
		}

		@Override
		public int readInShortArray(short[] a, int off, int size, boolean blocking) {
			try {
				// Waits at most 100 ms and returns 0 samples if no answer is queued, so a read
				// never blocks for long; the caller's array must hold the whole answer.
				short[] m = mic.poll(100, TimeUnit.MILLISECONDS);
				if (m == null)
					return 0;
				System.arraycopy(m, 0, a, off, m.length);
				return m.length;
			} catch (InterruptedException e) {
				return 0;
			}
		}
	}

	private ActivityController<MainStartView> screen;

	private MainStartView open(Meter m) {
		// The device serial is also the productCode that stored() filters on.
		Store.user("1").addProperty("deviceSN", "LX20230001");
		login("13800000001", "123456");
		meter = m;
		MeterClock.mainSleep = 0;
		// The record source has to be set before the screen is built, since the screen reads from
		// it.
		ShadowAudioRecord.setSource(m);
		screen = Robolectric.buildActivity(MainStartView.class).setup();
		return screen.get();
	}

	private static String text(MainStartView a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void plug(MainStartView a) {
		// A plug with a microphone; the screen must then show its ready prompt.
		a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		assertTrue(waitFor(() -> text(a, R.id.dropText).equals("点击开始测\n血糖")));
	}

	@After
	public void unplug() {
		// Tearing down the screen ends its audio work before the source is cleared for the next
		// test.
		if (screen != null)
			screen.pause().stop().destroy();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void twoReadingsAfterAGarbledHandshakeAreShownAndStored() {
		// One garbled handshake, then two readings.
		MainStartView a = open(new Meter(1, "012c", "003d"));
		a.findViewById(R.id.btn_huge).performClick();
		// Clicking before the plug only shows the instruction message.
		assertTrue(text(a, R.id.message_text).startsWith("您需要把新联芯Ⅱ代血糖仪"));
		plug(a);
		a.findViewById(R.id.btn_huge).performClick();
		// The last reading is the one on screen.
		assertTrue(waitFor(() -> text(a, R.id.dropText).equals("6.1\r\nmmol/L")));
		// The handshake request is heard twice: first answered with the bad CRC, then retried.
		assertEquals(2, Collections.frequency(meter.heard, "676c666c6b0a"));
		assertTrue(meter.heard.contains("676c6e012c0b"));
		assertEquals("已经成功完成一次血糖检测", text(a, R.id.message_text));
		assertEquals("本次检测已经保存至您的健康档案.", ShadowToast.getTextOfLatestToast());
		// Both readings are stored, in order.
		assertTrue(waitFor(() -> stored().equals("[30.0, 6.1]")));
		// The phone record's fifth field is 0 after a successful handshake; the failure test
		// expects 1.
		assertEquals("0", Store.str(Store.list("phoneTypeData").get(0).getAsJsonObject(), "type_data").split(",")[4]);
		// No sleep may happen on the main thread during the whole exchange.
		assertEquals(0, MeterClock.mainSleep);
	}

	@Test
	public void aReplySplitAcrossTwoReadsIsJoinedAndAReadingWithoutItsValueIsDropped() {
		// One empty reading, so its data frame carries no value.
		Meter m = new Meter(0, "");
		m.split = true;
		MainStartView a = open(m);
		plug(a);
		a.findViewById(R.id.btn_huge).performClick();
		// The phone must acknowledge the empty data frame even though the answer arrived in two
		// reads.
		assertTrue(waitFor(() -> meter.heard.contains("676c6e0b")));
		assertEquals("已经成功完成一次血糖检测", text(a, R.id.message_text));
		// A reading without a value is not stored.
		assertEquals("[]", stored());
	}

	@Test
	public void openingThe360DeviceWithNoListenerSetSucceeds() {
		assertEquals(0, Meteorological360.getInstance().openDevice());
	}

	private static String stored() {
		List<String> r = new ArrayList<>();
		// Measurements stored under this test's device serial, in store order.
		for (JsonElement e : Store.list("measurements"))
			if (Store.str(e.getAsJsonObject(), "productCode").equals("LX20230001"))
				r.add(Store.str(e.getAsJsonObject(), "measure_value"));
		return r.toString();
	}

	@Test
	public void failedHandshakeIsReportedWithItsPhoneRecord() {
		// The handshake never succeeds.
		MainStartView a = open(new Meter(Integer.MAX_VALUE));
		plug(a);
		a.findViewById(R.id.btn_huge).performClick();
		assertTrue(waitFor(() -> text(a, R.id.dropText).equals("血糖仪连接\n失败!")));
		assertEquals(View.VISIBLE, a.findViewById(R.id.unenble).getVisibility());
		// unionID is filled once the phone record has been stored.
		assertTrue(waitFor(() -> ReflectionHelpers.getField(a, "unionID") != null));
		JsonObject record = Store.list("phoneTypeData").get(0).getAsJsonObject();
		String union = Store.str(record, "id");
		assertEquals("1", Store.str(record, "type_data").split(",")[4]);
		a.findViewById(R.id.unenble).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(union, i.getStringExtra("unionID"));
		ErrorPager report = Robolectric.buildActivity(ErrorPager.class, i).setup().get();
		((EditText) report.findViewById(R.id.user_phone)).setText("13800000001");
		report.findViewById(R.id.summit).performClick();
		// The report is refused while the name is empty.
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) report.findViewById(R.id.name)).setText("张明");
		report.findViewById(R.id.summit).performClick();
		assertTrue(waitFor(report::isFinishing));
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		JsonObject c = Store.list("phoneUserInfo").get(0).getAsJsonObject();
		// The report carries the name, the phone and the failed record's id.
		assertEquals("张明 13800000001 " + union, Store.str(c, "name") + " " + Store.str(c, "userPhone") + " " + Store.str(c, "union_id"));
		plug(a);
		a.findViewById(R.id.btn_huge).performClick();
		assertTrue(waitFor(() -> Store.list("phoneTypeData").size() == 2));
		// A new attempt stores a second phone record, which splits into 7 fields.
		assertEquals(7, Store.str(Store.list("phoneTypeData").get(1).getAsJsonObject(), "type_data").split(",").length);
	}
}
