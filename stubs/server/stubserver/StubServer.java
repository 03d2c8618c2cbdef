package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * The server replacement: one listener on port 80 of the address the hosts file gives the app's hosts
 * (127.0.0.1), and the same on 443 over TLS when the JVM is given a trust store, handlers found by path,
 * uploads kept in a temp dir and served back by GET.
 */
public final class StubServer {
	/** Answers one request: a JsonElement is sent as JSON, anything else as text/html. */
	public interface Handler {
		Object handle(Req q) throws Exception;
	}

	/** A refused request, answered as the envelope with this code and msg. */
	public static class Fail extends RuntimeException {
		final int code;

		public Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** One request: text params from the query and the body, and uploaded files (part name to served URL). */
	public static class Req {
		public final String path;
		public final Map<String, String> params = new HashMap<>(), files = new HashMap<>();
		/** Whether it came over TLS (port 443). */
		public boolean secure;

		Req(String path) {
			this.path = path;
		}

		/** The param's value, "" when it was not sent. */
		public String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public int i(String name, int def) {
			try {
				return Integer.parseInt(p(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	public static final Gson GSON = new Gson();
	public static final String UPLOAD_HOST = "http://api.healthapp.example";
	private static final Map<String, Handler> handlers = new HashMap<>();
	private static HttpServer server;
	private static Path files;
	private static int uploads;

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			files = Files.createTempDirectory("stubserver");
			Store.load();
			AccountApi.register();
			RecordsApi.register();
			ChatApi.register();
			FamilyApi.register();
			WebApi.register();
			HealthApi.register();
			ProfileApi.register();
			MeterApi.register();
			// The host name must resolve locally through the hosts file, or binding here fails.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.healthapp.example"), 80), 0);
			server.createContext("/", StubServer::serve);
			server.start();
			String keys = System.getProperty("javax.net.ssl.trustStore");
			if (keys != null)
				tls(Path.of(keys), System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		log("listening on " + server.getAddress() + ", files in " + files);
	}

	/**
	 * Serves the same handlers on port 443 for the https URLs the app names. Its key pair is the trust store
	 * the JVM is given, made by the JDK's keytool on the first start.
	 */
	private static void tls(Path keys, char[] pass) throws IOException {
		try {
			if (!Files.exists(keys)) {
				Files.createDirectories(keys.toAbsolutePath().getParent());
				// The certificate is self-signed and made by keytool only for the hosts listed in
				// SAN, so a client accepts it only when it trusts this same store.
				Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
						"-genkeypair", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", new String(pass),
						"-alias", "stubserver", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=stubserver",
						"-ext", "SAN=dns:downloads.example,dns:ss2.baidu.com,dns:api.portal.example,dns:api.healthapp.example,dns:apis.healthapp.example,dns:www.healthapp.example").inheritIO().start();
				if (p.waitFor() != 0)
					throw new IOException("keytool failed");
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(keys)) {
				store.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pass);
			// Conscrypt's TLS, as on the app's side: the JDK's own server TLS fails once Robolectric has put
			// Conscrypt first among the providers
			SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress(server.getAddress().getAddress(), 443), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.createContext("/", StubServer::serve);
			s.start();
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** Puts the store back to seed.json (users, sessions, SMS codes). */
	public static void reset() {
		Store.load();
	}

	/** Handles the path as the app sends it; a path with its query ("/sun.php?op=x") is tried before the bare path. */
	public static void register(String path, Handler h) {
		handlers.put(path, h);
	}

	/** The handler registered for this path, so a test can wrap it and put it back. */
	public static Handler handler(String path) {
		return handlers.get(path);
	}

	public static void log(String s) {
		System.out.println("[stubserver] " + s);
	}

	public static JsonObject ok() {
		return fail(0, "");
	}

	/** The success envelope plus one root key (any value Gson can write). */
	public static JsonObject ok(String key, Object value) {
		JsonObject r = ok();
		r.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
		return r;
	}

	public static JsonObject fail(int code, String msg) {
		JsonObject st = new JsonObject(), r = new JsonObject();
		st.addProperty("code", String.valueOf(code));
		st.addProperty("msg", msg);
		r.add("status", st);
		return r;
	}

	/** The local file behind a served URL path ("/uploads/1/a.jpg"); a test may write one there to serve it. */
	public static Path file(String urlPath) {
		return files.resolve(urlPath.replaceFirst("^/+", "")).normalize();
	}

	/** Keeps an uploaded file and returns the absolute URL that serves it back. */
	public static synchronized String save(String name, byte[] data) throws IOException {
		name = name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
		String path = "/uploads/" + (++uploads) + "/" + (name.isEmpty() ? "file" : name);
		Path f = file(path);
		Files.createDirectories(f.getParent());
		Files.write(f, data);
		return UPLOAD_HOST + path;
	}

	private static void serve(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath(), query = uri.getRawQuery(), method = ex.getRequestMethod();
			Handler h = query == null ? null : handlers.get(path + "?" + query);
			if (h == null)
				h = handlers.get(path);
			if (h == null) {
				if ("GET".equals(method)) {
					sendFile(ex, path);
				} else {
					log("no handler for " + method + " " + path);
					send(ex, 404, "text/plain", ("no handler for " + path).getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			Req q = new Req(path);
			q.secure = ex instanceof HttpsExchange;
			parseForm(q, query);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher b = Pattern.compile("(?i)multipart/form-data.*;\\s*boundary=\"?([^\";]+)").matcher(type);
			if (b.find())
				parseMultipart(q, body, b.group(1));
			else
				parseForm(q, new String(body, StandardCharsets.UTF_8));
			Object out;
			try {
				out = h.handle(q);
			} catch (Fail f) {
				out = fail(f.code, f.getMessage());
			}
			boolean json = out instanceof JsonElement;
			log(method + " " + path + " -> " + (out instanceof JsonObject ? ((JsonObject) out).get("status") : "page"));
			send(ex, 200, json ? "application/json; charset=utf-8" : "text/html; charset=utf-8",
					out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void parseForm(Req q, String s) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			q.params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(Req q, byte[] body, String boundary) throws IOException {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = { '\r', '\n', '\r', '\n' };
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2, next = indexOf(body, delim, start);
			int headEnd = indexOf(body, crlf2, start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			String name = attr(head, "name"), filename = attr(head, "filename");
			byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			if (filename == null)
				q.params.put(name, new String(value, StandardCharsets.UTF_8));
			else
				q.files.put(name, save(filename, value));
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** A kept file, whole or one byte range ("Range: bytes=a-" or "bytes=a-b"). */
	private static void sendFile(HttpExchange ex, String path) throws IOException {
		Path f = file(path);
		// The startsWith check turns away a path whose ".." segments would lead out of the temp
		// dir.
		if (!f.startsWith(files) || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] all = Files.readAllBytes(f);
		int from = 0, to = all.length - 1;
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		boolean part = m.matches();
		if (part) {
			from = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty())
				to = Math.min(to, Integer.parseInt(m.group(2)));
			if (from > to) {
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String type = URLConnection.guessContentTypeFromName(f.toString());
		send(ex, part ? 206 : 200, type == null ? "application/octet-stream" : type, Arrays.copyOfRange(all, from, to + 1));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	public static void main(String[] args) {
		start();
	}
}
