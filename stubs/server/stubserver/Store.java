/*
 * Keeps the stub server's state in memory: the seed JSON parsed into one object, session tokens
 * mapped to user ids, and SMS codes mapped to mobiles. load rebuilds all three, and nothing is
 * ever written back to the seed file.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The server's data: seed.json as Gson objects (one top-level key per collection), sessions and SMS codes. */
public final class Store {
	public static volatile JsonObject db;
	static final Map<String, String> tokens = new ConcurrentHashMap<>(), codes = new ConcurrentHashMap<>();
	private static final Random random = new Random();

	static synchronized void load() {
		try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json")))) {
			db = JsonParser.parseReader(r).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		tokens.clear();
		codes.clear();
	}

	/** The collection under this key, made empty if the seed has none. */
	public static JsonArray list(String key) {
		if (!db.has(key))
			db.add(key, new JsonArray());
		return db.getAsJsonArray(key);
	}

	/** The first object of the collection whose key reads as this value, or null. */
	public static JsonObject find(String list, String key, String value) {
		for (JsonElement e : list(list))
			if (value.equals(str(e.getAsJsonObject(), key)))
				return e.getAsJsonObject();
		return null;
	}

	/** The key's value as text ("" when missing or null). */
	public static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** One more than the largest numeric id in the collection. */
	public static String nextId(String list, String key) {
		long max = 0;
		for (JsonElement e : list(list)) {
			String id = str(e.getAsJsonObject(), key);
			if (id.matches("\\d+"))
				max = Math.max(max, Long.parseLong(id));
		}
		return String.valueOf(max + 1);
	}

	public static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static JsonObject user(String id) {
		return find("users", "userID", id);
	}

	public static JsonObject userByMobile(String mobile) {
		return find("users", "mobile", mobile);
	}

	/** A user by the account typed at login: the mobile, else the user name. */
	public static JsonObject userByAccount(String account) {
		JsonObject u = userByMobile(account);
		return u != null ? u : find("users", "userName", account);
	}

	/** Starts a session for the user and returns its token. */
	static String login(JsonObject user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, str(user, "userID"));
		return token;
	}

	/** The user whose session the request's token names; an unknown token is refused with code 2. */
	public static JsonObject auth(StubServer.Req q) {
		String id = tokens.get(q.p("token"));
		if (id == null || user(id) == null)
			throw new StubServer.Fail(2, "登录已失效,请重新登录");
		return user(id);
	}

	/** The SMS code last sent to this mobile, or null (a test reads it here; the log shows it too). */
	public static String verifyCode(String mobile) {
		return codes.get(mobile);
	}

	/**
	 * No SMS is sent: the six-digit code is only logged and kept for verifyCode and
	 * checkVerifyCode to read.
	 */
	static String newVerifyCode(String mobile) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile, code);
		StubServer.log("SMS to " + mobile + ": verify code " + code);
		return code;
	}

	/** Refuses a verify code that is not the one last sent to the mobile. */
	static void checkVerifyCode(String mobile, String code) {
		if (code.isEmpty() || !code.equals(codes.get(mobile)))
			throw new StubServer.Fail(1, "验证码错误");
	}
}
