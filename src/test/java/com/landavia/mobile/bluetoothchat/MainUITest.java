/*
 * Drives MainUI against a meter simulated over Robolectric's shadowed Bluetooth socket, and checks
 * what reaches the stub server's store and what stays on the phone for re-sending. open logs in
 * the account holder with a chosen deviceSN and pairs the meter. connect picks the meter from a
 * dialog list, waits for the phone's poll "glplk\n" and answers "glmlk\n", after which the screen
 * shows the paper prompt. Tests then push frames with feed, often built by reading, and wait with
 * waitFor, because answers come back asynchronously. stored and kept read the two outcomes: the
 * server's rows for subUserID 1, and the list in the "sun" preferences under "errorData1".
 */
package com.landavia.mobile.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.models.BoolDate;
import com.landavia.mobile.user.settings.AddFriendActivityTest;

import stubserver.Store;

/** The meter is played through the shadowed Bluetooth socket: it answers the phone's polls and sends its frames. */
public class MainUITest extends AppTest {
	/**
	 * SN is the meter code given to the account holder; SAVED is the toast expected after a
	 * successful upload.
	 */
	private static final String SN = "SUN0001", SAVED = "本次检测已经保存至您的健康档案.";
	/**
	 * Kept in a field so a test can run the activity's lifecycle to its end, as the polling test
	 * does with pause, stop and destroy.
	 */
	private static ActivityController<MainUI> screen;

	/** Logs in the account holder whose meter (paired, "Sununlon-1") has this code, and opens the screen as HealthFragment does. */
	private static MainUI open(String deviceSN) {
		// Store.user("1") is the holder logged in on the next line; an empty deviceSN is what
		// makes uploads fail in the resend test.
		Store.user("1").addProperty("deviceSN", deviceSN);
		AddFriendActivityTest.login("13800000001", "123456");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice meter = adapter.getRemoteDevice("00:0D:18:00:00:01");
		shadowOf(meter).setName("Sununlon-1");
		// The meter must be bonded to appear in the old-devices list, which is the dialog awaited
		// below.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(meter)));
		screen = Robolectric.buildActivity(MainUI.class).setup();
		MainUI ui = screen.get();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		return ui;
	}

	/** Picks the first meter of the list; the meter waits for the phone's poll and answers "ready". */
	private static BluetoothSocket connect(MainUI ui, BluetoothSocket before, int list) throws Exception {
		((ListView) ShadowDialog.getLatestDialog().findViewById(list)).performItemClick(null, 0, 0);
		// Comparing with before makes a reconnect, as in the search test, wait for the new socket
		// instead of returning the old one at once.
		assertTrue(waitFor(() -> ReflectionHelpers.getField(ui, "bluetoothSocket") != before));
		BluetoothSocket s = ReflectionHelpers.getField(ui, "bluetoothSocket");
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		InputStream sink = shadowOf(s).getOutputStreamSink();
		// Drains the phone's output in the background so the test can see what the poll loop
		// wrote; read stops with an exception or end of stream when the socket goes away.
		Thread drain = new Thread(() -> {
			byte[] b = new byte[256];
			try {
				for (int n; (n = sink.read(b)) > 0;)
					sent.write(b, 0, n);
			} catch (Exception e) {
				// the poll thread has ended
			}
		});
		drain.setDaemon(true);
		drain.start();
		// The phone must have polled before the meter answers; only then does "glmlk\n" move the
		// screen to paperPlugIn.
		assertTrue(waitFor(() -> sent.toString().endsWith("glplk\n")));
		feed(s, "glmlk\n".getBytes());
		assertTrue(waitFor(() -> text(ui).equals(ui.getString(R.string.paperPlugIn))));
		return s;
	}

	private static void feed(BluetoothSocket s, byte[] frame) throws Exception {
		shadowOf(s).getInputStreamFeeder().write(frame);
	}

	/** "gln", the value in tenths of mmol/L, big-endian, and the end byte. */
	private static byte[] reading(int tenths) {
		// For example, reading(55) is g, l, n, 0, 55, end byte, shown as 5.5; reading(300) would
		// send 1 and 44.
		return new byte[] { 'g', 'l', 'n', (byte) (tenths >> 8), (byte) tenths, '\n' };
	}

	private static String text(MainUI ui) {
		return ((TextView) ui.findViewById(R.id.dropText)).getText().toString();
	}

	/** The glucose values the server keeps for the account holder (read by index: the server may be adding one). */
	private static List<String> stored() {
		List<String> r = new ArrayList<>();
		JsonArray all = Store.list("measurements");
		for (int i = 0; i < all.size(); i++)
			if ("1".equals(Store.str(all.get(i).getAsJsonObject(), "subUserID")))
				r.add(Store.str(all.get(i).getAsJsonObject(), "measure_value"));
		return r;
	}

	/** The readings kept on the phone for re-sending. */
	private static List<BoolDate> kept() {
		// The same preferences file and key that the screen writes failed uploads to, so the
		// list's size is the number of readings waiting to be re-sent.
		return MainUI.json2BoolData(RuntimeEnvironment.getApplication().getSharedPreferences("sun", 0).getString("errorData1", ""));
	}

	@Test
	public void twoReadingsAreEachUploadedOnceAndStored() throws Exception {
		MainUI ui = open(SN);
		BluetoothSocket s = connect(ui, null, R.id.lv_pick_old);
		byte[] first = new byte[12];
		// One 12-byte write holds two frames, "glwsb\n" and then the 5.5 reading, so the screen
		// must split a buffer that contains more than one frame.
		System.arraycopy("glwsb\n".getBytes(), 0, first, 0, 6);
		System.arraycopy(reading(55), 0, first, 6, 6);
		feed(s, first);
		// Waits for both the server row and the toast, so the upload has finished and the screen
		// has heard back.
		assertTrue(waitFor(() -> stored().size() == 1 && SAVED.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("5.5\r\nmmol/L", text(ui));
		feed(s, "glslp\n".getBytes());
		assertTrue(waitFor(() -> text(ui).equals(ui.getString(R.string.glslptr))));
		// Six bytes of noise between frames; the next reading must still be found and uploaded
		// exactly once, giving two rows in total.
		feed(s, "xyzxyz".getBytes());
		// Cleared so the wait below sees a new SAVED toast rather than the first one.
		ShadowToast.reset();
		feed(s, reading(75));
		assertTrue(waitFor(() -> SAVED.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("7.5\r\nmmol/L", text(ui));
		assertEquals(Arrays.asList("5.5", "7.5"), stored());
		// The newest row carries the holder's deviceSN as productCode.
		assertEquals(SN, Store.str(Store.list("measurements").get(Store.list("measurements").size() - 1).getAsJsonObject(), "productCode"));
		// warn stays hidden because no upload failed.
		assertEquals(View.GONE, ui.findViewById(R.id.warn).getVisibility());
	}

	@Test
	public void aMeterFoundBySearchIsConnectedAndPolledInTheSameScreen() throws Exception {
		MainUI ui = open(SN);
		BluetoothSocket s = connect(ui, null, R.id.lv_pick_old);
		// Opens the picker again and starts a search; isSerch must then be set on the receiver.
		ui.findViewById(R.id.connect_server_btn).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.bt_serch).performClick();
		assertTrue(BluetoothBroadcastReceiver.isSerch);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// One found device is named as a phone and one as the meter; after discovery ends, only
		// the meter is expected in lv_pick_new.
		for (String address : new String[] { "11:22:33:44:55:66", "00:0D:18:00:00:02" }) {
			BluetoothDevice d = adapter.getRemoteDevice(address);
			shadowOf(d).setName(address.startsWith("00:0D") ? "Sununlon-1" : "Phone");
			ui.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		}
		ui.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		ListView found = (ListView) picker.findViewById(R.id.lv_pick_new);
		assertTrue(waitFor(() -> found.getAdapter().getCount() == 1));
		// Passing the old socket makes connect wait for a new one, which must go to the found
		// address and be polled like the first.
		s = connect(ui, s, R.id.lv_pick_new);
		assertEquals("00:0D:18:00:00:02", s.getRemoteDevice().getAddress());
		feed(s, reading(61));
		assertTrue(waitFor(() -> SAVED.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(Arrays.asList("6.1"), stored());
	}

	@Test
	public void aLateSuccessAfterTheTimeoutLeavesNothingToResend() throws Exception {
		MainUI ui = open(SN);
		feed(connect(ui, null, R.id.lv_pick_old), reading(55));
		// The value is shown before the upload settles; the loop waits up to 15 s for the row
		// without running the main looper, so the screen's reply stays queued.
		assertTrue(waitFor(() -> text(ui).startsWith("5.5")));
		for (long end = System.currentTimeMillis() + 15000; stored().isEmpty() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		Handler h = ReflectionHelpers.getField(ui, "handler");
		// Message 5 is placed ahead of the queued reply; once both have run, the reading must be
		// neither kept nor stored twice.
		h.sendMessageAtFrontOfQueue(h.obtainMessage(5));
		assertTrue(waitFor(() -> SAVED.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, kept().size());
		assertEquals(1, stored().size());
	}

	@Test
	public void aFailedUploadIsKeptAndResentFromWarnActivity() throws Exception {
		// With an empty deviceSN the upload fails, so the reading ends up in kept.
		MainUI ui = open("");
		BluetoothSocket s = connect(ui, null, R.id.lv_pick_old);
		feed(s, reading(55));
		assertTrue(waitFor(() -> kept().size() == 1));
		Handler h = ReflectionHelpers.getField(ui, "handler");
		// Sending message 5 while one failure is already kept must not add a second copy;
		// idleMainLooper runs it at once.
		h.sendEmptyMessage(5);
		ShadowLooper.idleMainLooper();
		assertEquals(1, kept().size());
		feed(s, reading(80));
		// A second failed reading joins the list and raises the failure toast, and warn becomes
		// visible.
		assertTrue(waitFor(() -> kept().size() == 2 && "上传失败".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.VISIBLE, ui.findViewById(R.id.warn).getVisibility());

		// The holder gets a deviceSN again before re-sending, so the uploads from WarnActivity can
		// succeed.
		Store.user("1").addProperty("deviceSN", SN);
		AddFriendActivityTest.userInfo();
		ui.findViewById(R.id.warn).performClick();
		Intent request = shadowOf(ui).getNextStartedActivity();
		WarnActivity warn = Robolectric.buildActivity(WarnActivity.class, request).setup().get();
		// With nothing selected, function only shows a prompt; after select_all, both kept
		// readings are uploaded in their order.
		warn.findViewById(R.id.function).performClick();
		assertEquals("请选择一条上传数据", ShadowToast.getTextOfLatestToast());
		warn.findViewById(R.id.select_all).performClick();
		warn.findViewById(R.id.function).performClick();
		assertTrue(waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(Arrays.asList("5.5", "8.0"), stored());
		assertEquals(View.VISIBLE, warn.findViewById(R.id.no_data).getVisibility());
		warn.findViewById(R.id.left).performClick();
		// The back button leaves result code 25, and handing that to MainUI through receiveResult
		// must hide warn now that nothing is kept.
		assertEquals(25, shadowOf(warn).getResultCode());
		shadowOf(ui).receiveResult(request, shadowOf(warn).getResultCode(), null);
		assertEquals(View.GONE, ui.findViewById(R.id.warn).getVisibility());
	}

	@Test
	public void aReadingCutShortIsShownAfterThePauseAndOneWithoutItsValueIsDropped() throws Exception {
		MainUI ui = open(SN);
		BluetoothSocket s = connect(ui, null, R.id.lv_pick_old);
		// Five of six bytes: the value is whole but the end byte is missing, and it must still be
		// shown and stored after the pause.
		feed(s, Arrays.copyOf(reading(61), 5));
		assertTrue(waitFor(() -> stored().size() == 1));
		assertEquals("6.1\r\nmmol/L", text(ui));
		// Four bytes lack the value's low byte; rxFlag rising and then falling marks that the
		// partial frame was taken in and its wait ended, and 7.5 must never be stored.
		feed(s, Arrays.copyOf(reading(75), 4));
		assertTrue(waitFor(() -> BlueClient.rxFlag));
		assertTrue(waitFor(() -> !BlueClient.rxFlag));
		// A whole frame after the dropped one must still parse, leaving exactly 6.1 and 8.0.
		feed(s, reading(80));
		assertTrue(waitFor(() -> stored().size() == 2));
		assertEquals(Arrays.asList("6.1", "8.0"), stored());
	}

	@Test
	public void leavingBeforeTheMeterIsReadyEndsThePolls() throws Exception {
		MainUI ui = open(SN);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_pick_old)).performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> ReflectionHelpers.getField(ui, "bluetoothSocket") != null));
		InputStream sink = shadowOf((BluetoothSocket) ReflectionHelpers.getField(ui, "bluetoothSocket")).getOutputStreamSink();
		// One poll byte proves the poll loop had started before the screen is torn down.
		assertTrue(sink.read() >= 0);
		screen.pause().stop().destroy();
		// After destroy, the sink must reach end of stream or throw within 15 s; if the loop keeps
		// writing, end passes and the test fails with "still polling".
		long end = System.currentTimeMillis() + 15000;
		try {
			while (sink.read() >= 0 && System.currentTimeMillis() < end)
				;
		} catch (java.io.IOException e) {
			// the poll thread has ended
		}
		assertTrue("still polling", System.currentTimeMillis() < end);
	}

	/** Two phones joined to the screen's own server: each one's text reaches the other as sent, once. */
	@Test
	public void theServerPassesTextOnAsSentAndStopsWhenItsSocketCloses() throws Exception {
		MainUI ui = open(SN);
		BlueServer server = ReflectionHelpers.getField(ui, "mBlueServer");
		// deviceConnected acts as a remote phone joining the screen's server and returns that
		// phone's side of the socket.
		ShadowBluetoothServerSocket listen = shadowOf(server.mServerSocket);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothSocket a = listen.deviceConnected(adapter.getRemoteDevice("11:22:33:44:55:01"));
		BluetoothSocket b = listen.deviceConnected(adapter.getRemoteDevice("11:22:33:44:55:02"));
		// Both clients must be registered first, so the text from a is sent only once b is known.
		assertTrue(waitFor(() -> {
			Map<?, ?> clients = ReflectionHelpers.getField(server, "clients");
			return clients != null && clients.size() == 2;
		}));
		InputStream toB = shadowOf(b).getOutputStreamSink();
		// a sends six bytes; b must receive exactly those six, once.
		feed(a, "glplk\n".getBytes());
		assertTrue(waitFor(() -> {
			try {
				return toB.available() > 0;
			} catch (java.io.IOException e) {
				return false;
			}
		}));
		byte[] got = new byte[toB.available()];
		toB.read(got);
		assertEquals("glplk\n", new String(got));
		// Closing a's input ends its stream; after 500 ms nothing more may have reached b, so the
		// end of a's stream is not passed on as data.
		shadowOf(a).getInputStreamFeeder().close();
		Thread.sleep(500);
		assertEquals(0, toB.available());
		// A further connection is offered after the listening socket is closed, and the server
		// must still stop, with isRunning false.
		server.mServerSocket.close();
		listen.deviceConnected(adapter.getRemoteDevice("11:22:33:44:55:03"));
		assertTrue(waitFor(() -> !server.isRunning));
	}
}
