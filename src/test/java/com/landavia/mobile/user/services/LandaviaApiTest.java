/*
 * Drives the HTTP layer against the stub server and checks which NetworkListener callbacks fire,
 * and in what order, for a login then user-info call, a refused login, an unreachable host, a
 * retried request carrying a file, and a multipart upload. Each test first calls
 * NetworkHttp.initHttpManger with the Robolectric application. It then gives one request a fresh
 * Calls recorder and asserts its done method. Calls keeps the callback log and the last JSON root,
 * which later asserts parse with JsonToModel. The retry and upload tests register StubServer
 * handlers that copy what arrived into a JsonObject, which the test reads once the request has
 * ended.
 */
package com.landavia.mobile.user.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.network.NetworkParameters;
import com.landavia.mobile.user.AppTest;
import com.landavia.mobile.user.models.LoginModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.models.UserInfoModel;

import stubserver.StubServer;

public class LandaviaApiTest extends AppTest {

	/** Records each callback as "dao id", "error id code msg" or "complete id". */
	static class Calls implements NetworkListener {
		/**
		 * Entries are appended in callback order, so comparing log.toString() with a literal such
		 * as "[dao 3, complete 3]" checks both which callbacks came and their order.
		 */
		final List<String> log = new ArrayList<String>();
		/**
		 * Holds the JSON of the latest onDao call and stays null when only onError arrives.
		 */
		JSONObject root;

		public void onDao(int id, JSONObject json) {
			root = json;
			log.add("dao " + id);
		}

		public void onError(int id, int errCode, String errMsg) {
			log.add("error " + id + " " + errCode + " " + errMsg);
		}

		public void onComplete(int id) {
			log.add("complete " + id);
		}

		/**
		 * The condition holds only once the last entry is an error or complete line, so a lone
		 * "dao 3" is not enough and tests always see the final callback too; every caller asserts
		 * the result is true.
		 */
		boolean done() {
			return waitFor(() -> !log.isEmpty() && !log.get(log.size() - 1).startsWith("dao"));
		}
	}

	@Test
	public void loginAndUserInfoReachDaoThenComplete() throws Exception {
		// Every test repeats this before making its first request.
		NetworkHttp.initHttpManger(RuntimeEnvironment.getApplication());
		Calls calls = new Calls();
		// The fourth argument is the request id echoed back in every callback, which is why the
		// expected log reads "dao 3".
		LandaviaApi.login("13800000001", "123456", "2", 3, calls);
		assertTrue(calls.done());
		assertEquals("[dao 3, complete 3]", calls.log.toString());
		LoginModel login = JsonToModel.getUserID(calls.root);
		assertEquals("1", login.getUserID());
		// The token parsed from the login answer must already be the one held by User, so the
		// getUserInfo call below goes out as the logged-in user.
		assertEquals(login.getToken(), User.getToken());

		calls = new Calls();
		LandaviaApi.getUserInfo("1", 2, calls);
		assertTrue(calls.done());
		assertEquals("[dao 2, complete 2]", calls.log.toString());
		UserInfoModel info = JsonToModel.getUserInfo(calls.root);
		assertEquals("张明", info.getUserName());
		assertEquals("13800000001", info.getMobile());
	}

	@Test
	public void refusedLoginReachesOnErrorWithServerCode() {
		NetworkHttp.initHttpManger(RuntimeEnvironment.getApplication());
		Calls calls = new Calls();
		// With the wrong password the log holds exactly one entry, an onError carrying code 1, and
		// no onComplete follows it.
		LandaviaApi.login("13800000001", "wrong", "2", 1, calls);
		assertTrue(calls.done());
		assertEquals(1, calls.log.size());
		assertTrue(calls.log.get(0), calls.log.get(0).startsWith("error 1 1 "));
	}

	@Test
	public void serverDownReachesOnError() {
		NetworkHttp.initHttpManger(RuntimeEnvironment.getApplication());
		Calls calls = new Calls();
		// Sent to port 1 of the host; the expected log is a single onError with code 10000 and a
		// null message, and no onComplete.
		NetworkHttp.request("http://api.healthapp.example:1/api.php/daApiV1/login", new NetworkParameters(), "POST", calls, 7);
		assertTrue(calls.done());
		assertEquals("[error 7 10000 null]", calls.log.toString());

		// operateDevice is tried once: its one failure is the last
		calls = new Calls();
		NetworkHttp.request("http://api.healthapp.example:1/api.php/daApiV1/operateDevice", new NetworkParameters(), "POST", calls, 8);
		assertTrue(calls.done());
		assertEquals("[error 8 10000 null]", calls.log.toString());
	}

	@Test
	public void fileRequestIsRetriedWithItsFile() throws Exception {
		NetworkHttp.initHttpManger(RuntimeEnvironment.getApplication());
		final JsonObject got = new JsonObject();
		// The handler throws on its first call after marking tries, so the request can only
		// succeed if NetworkHttp sends it again; the second call records the text field and the
		// URL the stub gave the Filedata file.
		StubServer.register("/api.php/daApiV1/retryProbe", q -> {
			if (!got.has("tries")) {
				got.addProperty("tries", 1);
				throw new IllegalStateException("busy");
			}
			got.addProperty("text", q.p("content"));
			got.addProperty("file", q.files.get("Filedata"));
			return StubServer.ok();
		});
		NetworkParameters params = new NetworkParameters();
		params.add("content", "note");
		// Filedata holds a local path, and the server is expected to receive that file's contents,
		// not the path string.
		params.add("Filedata", probeFile().getAbsolutePath());
		Calls calls = new Calls();
		NetworkHttp.request("http://api.healthapp.example/api.php/daApiV1/retryProbe", params, "POST", calls, 4);
		assertTrue(calls.done());
		assertEquals("[dao 4, complete 4]", calls.log.toString());
		assertEquals("note", got.get("text").getAsString());
		// Maps the stored file URL back to the stub's file and checks it has the four bytes
		// probeFile wrote, so the retry re-sent the file and not just the text.
		assertEquals(4, java.nio.file.Files.size(StubServer.file(new java.net.URL(got.get("file").getAsString()).getPath())));
		// The caller's parameters must still hold the original path after the request and its
		// retry.
		assertEquals(probeFile().getAbsolutePath(), params.get("Filedata"));
	}

	/**
	 * Writes four bytes to probe.jpg in the app cache dir, overwriting any earlier copy, so every
	 * call returns the same file with length 4.
	 */
	private static File probeFile() throws Exception {
		File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "probe.jpg");
		FileOutputStream out = new FileOutputStream(img);
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		return img;
	}

	@Test
	public void multipartUploadArrivesWithItsFile() throws Exception {
		NetworkHttp.initHttpManger(RuntimeEnvironment.getApplication());
		final JsonObject got = new JsonObject();
		StubServer.register("/api.php/daApiV1/uploadProbe", q -> {
			got.addProperty("text", q.p("content"));
			got.addProperty("file", q.files.get("image"));
			return StubServer.ok();
		});
		File img = probeFile();
		NetworkParameters text = new NetworkParameters();
		text.add("content", "血糖 6.1");
		NetworkParameters images = new NetworkParameters();
		images.add("image", img.getAbsolutePath());
		Calls calls = new Calls();
		// Text fields and file fields travel in separate NetworkParameters, the file ones mapping
		// a field name to a local path; a third, empty NetworkParameters is passed as well.
		NetworkHttp.uploadhasfileRequest("http://api.healthapp.example/api.php/daApiV1/uploadProbe", text, images,
				new NetworkParameters(), calls, 9);
		assertTrue(calls.done());
		assertEquals("[dao 9, complete 9]", calls.log.toString());
		// The non-ASCII text must arrive unchanged through the multipart body.
		assertEquals("血糖 6.1", got.get("text").getAsString());
		String url = got.get("file").getAsString();
		assertEquals(4, java.nio.file.Files.size(StubServer.file(new java.net.URL(url).getPath())));

		// a file that is not there: no upload, and the caller hears of it
		images.add("image", img.getAbsolutePath() + ".gone");
		calls = new Calls();
		NetworkHttp.uploadhasfileRequest("http://api.healthapp.example/api.php/daApiV1/uploadProbe", text, images,
				new NetworkParameters(), calls, 10);
		assertTrue(calls.done());
		// The missing file gives one onError with code 10000 and a null message, the same log as
		// an unreachable host, and no dao entry.
		assertEquals("[error 10 10000 null]", calls.log.toString());
	}
}
