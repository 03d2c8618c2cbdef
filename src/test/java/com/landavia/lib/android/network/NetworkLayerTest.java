/*
 * Checks the download helpers and the multipart request against small local HTTP servers and the
 * stub server. Each download test builds a PNG of a known side length with png and serves it
 * through server, which can cut an answer short or hold it partway through the body. The test then
 * checks both the returned value and what was left behind. A cut answer must give null, and the
 * next whole answer must give the full file or bitmap, so a partial body is never reused. The
 * decoded width tells which served image came back.
 */
package com.landavia.lib.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.landavia.mobile.user.AppTest;

import stubserver.StubServer;

/** The downloads behind the chats' images, avatars and voices, and the multipart request. */
public class NetworkLayerTest extends AppTest {

	/**
	 * Encodes a black square of size by size pixels as PNG; png(3), for example, decodes to width
	 * 3, which is how later asserts tell bodies apart.
	 */
	private static byte[] png(int size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * A server of its own that answers one connection per entry of cut, in turn, with the whole body, or (cut true)
	 * with its first 10 bytes and then a closed connection. With hold, a whole answer stops after 10 bytes, counts
	 * down hold[0] and waits for hold[1]. The URL of name on it.
	 */
	private static String server(String name, byte[] body, CountDownLatch[] hold, boolean... cut) throws IOException {
		// Port 0 lets the system pick a free port, read back with getLocalPort for the URL;
		// binding to the loopback address keeps the server local.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// The listening socket is closed once every entry of cut has been served, so any
			// further connection is refused.
			try (ServerSocket s0 = ss) {
				for (boolean c : cut)
					try (Socket s = ss.accept()) {
						InputStream in = s.getInputStream();
						int n = 0, b;
						// Reads the request up to the blank line that ends its headers: n counts
						// how much of "\r\n\r\n" has matched, restarting at 1 on a stray '\r' and
						// at 0 otherwise; end of stream also stops the loop.
						while (n < 4 && (b = in.read()) >= 0)
							n = b == "\r\n\r\n".charAt(n) ? n + 1 : b == '\r' ? 1 : 0;
						OutputStream out = s.getOutputStream();
						// Content-Length always announces the whole body, so a client can see that
						// a cut answer is short; body must be at least 10 bytes, since 10 are
						// always written.
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
						out.write(body, 0, 10);
						out.flush();
						// Holding applies only to whole answers: hold[0] tells the test the first
						// 10 bytes are out, and the rest waits for hold[1].
						if (!c && hold != null) {
							hold[0].countDown();
							hold[1].await();
						}
						if (!c)
							out.write(body, 10, body.length - 10);
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so a server still blocked in accept cannot keep the JVM running.
		t.setDaemon(true);
		t.start();
		return "http://127.0.0.1:" + ss.getLocalPort() + "/" + name;
	}

	@Test
	public void fileDownloadEndsWhenItCannotCache() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// With mounted storage, downloadFile uses the external cache, and the file created below
		// sits where its folder would go.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a plain file where the cache folder goes: the folder cannot be made
		File blocker = new File(Environment.getExternalStorageDirectory(), "landavia");
		blocker.getParentFile().mkdirs();
		assertTrue(blocker.createNewFile());
		String[] got = { "none" };
		String url = server("a.png", png(2), null, false);
		// The download runs on its own thread with a 10 s join, so a call that blocks or loops
		// fails on isAlive instead of hanging the run; got starts as "none" so a thread that never
		// assigned is not read as a null result.
		Thread t = new Thread(() -> got[0] = FileFromUrl.downloadFile(c, 1, url, false));
		t.setDaemon(true);
		t.start();
		t.join(10000);
		assertFalse(t.isAlive());
		assertNull(got[0]);
		// Removed so that later tests with mounted storage can create the folder.
		blocker.delete();
	}

	@Test
	public void brokenDownloadsAreNotCached() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		byte[] body = png(3);
		// no SD card: the voice is kept in the app's cache under the URL's name and found there again
		String url = server("v.amr", body, null, true, false);
		assertNull(AudioFromUrl.downloadAudio(c, url, "v.amr"));
		String voice = AudioFromUrl.downloadAudio(c, url, "v.amr");
		assertEquals(body.length, new File(voice).length());
		assertEquals(voice, AudioFromUrl.downloadAudio(c, url, "v.amr"));

		// From here storage is mounted, so FileFromUrl and ImageFromUrl go through the external
		// cache.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		url = server("f.png", body, null, true, false);
		assertNull(FileFromUrl.downloadFile(c, 1, url, false));
		assertEquals(body.length, new File(FileFromUrl.downloadFile(c, 1, url, false)).length());

		url = server("i.png", body, null, true, false);
		assertNull(ImageFromUrl.downloadBitmap(url, "test"));
		// Width 3 shows that the whole second answer was decoded, with nothing left over from the
		// cut one.
		assertEquals(3, ImageFromUrl.downloadBitmap(url, "test").getWidth());
	}

	@Test
	public void eachImageUrlKeepsItsOwnBitmap() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both URLs end in p.png but differ in folder and width (2 and 3), so each must come back
		// as its own bitmap.
		Files.createDirectories(StubServer.file("/one/p.png").getParent());
		Files.write(StubServer.file("/one/p.png"), png(2));
		Files.createDirectories(StubServer.file("/two/p.png").getParent());
		Files.write(StubServer.file("/two/p.png"), png(3));
		assertEquals(2, ImageFromUrl.downloadBitmap("http://api.healthapp.example/one/p.png", "test").getWidth());
		assertEquals(3, ImageFromUrl.downloadBitmap("http://api.healthapp.example/two/p.png", "test").getWidth());

		// two downloads at once: the first one's bytes arrive after the second has finished
		CountDownLatch[] hold = { new CountDownLatch(1), new CountDownLatch(1) };
		String first = server("x.png", png(4), hold, false);
		Bitmap[] got = new Bitmap[1];
		Thread t = new Thread(() -> got[0] = ImageFromUrl.downloadBitmap(first, "test"));
		t.start();
		// Waits until the first answer is held mid-body; the sleep gives the client time to be
		// blocked reading it before the second download starts.
		assertTrue(hold[0].await(10, TimeUnit.SECONDS));
		Thread.sleep(500);
		// The width-5 download finishes while the first is still held; once released, the first
		// must still return width 4, not 5.
		assertEquals(5, ImageFromUrl.downloadBitmap(server("y.png", png(5), null, false), "test").getWidth());
		hold[1].countDown();
		t.join(10000);
		assertEquals(4, got[0].getWidth());

		// no SD card: decoded from the answer, nothing written at the root of the file system
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The nanoTime suffix makes the name unique per run, so nothing left from an earlier run
		// can affect the check.
		String flag = "unmounted" + System.nanoTime();
		assertEquals(2, ImageFromUrl.downloadBitmap("http://api.healthapp.example/one/p.png", flag).getWidth());
		assertFalse(new File("/landavia/" + flag).exists());
	}

	@Test
	public void textOnlyMultipartEndsWithItsClosingBoundary() throws Exception {
		String[] got = new String[1];
		// The handler records the content field as the stub server parsed it from the request.
		StubServer.register("/api.php/daApiV1/textProbe", q -> {
			got[0] = q.p("content");
			return StubServer.ok();
		});
		NetworkParameters params = new NetworkParameters();
		params.add("content", "120/80");
		// The request carries only the text parameter; got must hold exactly "120/80", with
		// nothing of the framing mixed in.
		new NetworkImage("http://api.healthapp.example/api.php/daApiV1/textProbe", params, null).request();
		assertEquals("120/80", got[0]);
	}
}
