package stubserver;

import static stubserver.StubServer.ok;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

/**
 * Doctor, agent/distributor ("dlfx"), online-help ("service") and customer-desk chats, the article list and
 * the hotline. Messages live in "chats" ({userID, box, peer, platform, time, fromUser, type, content, url,
 * bigImageUrl, duration, read}); lists run newest first, start 0 being the newest.
 */
final class ChatApi {
	private static final String API = AccountApi.API, SRYK = "/jkda/index.php/sryk-message/";

	static void register() {
		StubServer.register(API + "getDoctorList", q -> contacts(q, "doctors", "doctor"));
		StubServer.register(API + "getDlfxList", q -> contacts(q, "dlfx", "dlfx"));
		StubServer.register(API + "changeDlFxStatus", q -> {
			JsonObject u = Store.auth(q);
			for (JsonObject m : all(u, null, q.p("doctorID"), q.p("platform")))
				m.addProperty("read", "1");
			return ok();
		});
		StubServer.register(API + "getDoctorChatList", q -> chatList(q, "doctors", "doctor"));
		StubServer.register(API + "getDlfxChatList", q -> chatList(q, "dlfx", "dlfx"));
		StubServer.register(API + "replyDoctor", q -> send(q, contact(q, "doctors"), "doctor", "image1"));
		StubServer.register(API + "replyDlfx", q -> send(q, contact(q, "dlfx"), "dlfx", "image1"));
		StubServer.register(SRYK + "list-by-user", ChatApi::serviceList);
		StubServer.register(SRYK + "send", q -> send(q, null, "service", "pic"));
		StubServer.register("/message-app/user-list", ChatApi::userList);
		StubServer.register(API + "sunDoctorArticleList", ChatApi::articles);
		StubServer.register("/article.php", q -> {
			JsonObject a = Store.find("articles", "id", q.p("id"));
			if (a == null)
				throw new Fail(1, "文章不存在");
			return "<html><body><h1>" + str(a, "title") + "</h1><p>" + str(a, "body") + "</p></body></html>";
		});
		StubServer.register(API + "customerInfo", q -> {
			Store.auth(q);
			return ok("data", Store.db.get("customerService"));
		});
		StubServer.register(API + "getPhoneOnline", q -> {
			Store.auth(q);
			return ok("kfPhone", str(Store.db.getAsJsonObject("customerService"), "mobile"));
		});
		StubServer.register(API + "msgList", ChatApi::msgList);
		StubServer.register(API + "addMsg", ChatApi::addMsg);
	}

	/** The user's messages in one box (any box when null) with one peer and platform (any when null), newest first. */
	private static List<JsonObject> all(JsonObject user, String box, String peer, String platform) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonElement e : Store.list("chats")) {
			JsonObject m = e.getAsJsonObject();
			if (str(m, "userID").equals(str(user, "userID")) && (box == null || box.equals(str(m, "box")))
					&& (peer == null || peer.equals(str(m, "peer"))) && (platform == null || platform.equals(str(m, "platform"))))
				r.add(m);
		}
		r.sort((a, b) -> Long.compare(Long.parseLong(str(b, "time")), Long.parseLong(str(a, "time"))));
		return r;
	}

	private static boolean linked(JsonObject contact, JsonObject user) {
		for (JsonElement e : contact.getAsJsonArray("patients"))
			if (e.getAsString().equals(str(user, "userID")))
				return true;
		return false;
	}

	/** The contact named by doctorID and platform, if the user has it. */
	private static JsonObject contact(Req q, String list) {
		JsonObject u = Store.auth(q);
		for (JsonElement e : Store.list(list)) {
			JsonObject c = e.getAsJsonObject();
			if (str(c, "doctorId").equals(q.p("doctorID")) && str(c, "platform").equals(q.p("platform")) && linked(c, u))
				return c;
		}
		throw new Fail(1, "联系人不存在");
	}

	/** doctorList rows: the contact, its last message and whether an incoming one is unread. */
	private static JsonObject contacts(Req q, String list, String box) {
		JsonObject u = Store.auth(q);
		JsonArray rows = new JsonArray();
		for (JsonElement e : Store.list(list)) {
			JsonObject c = e.getAsJsonObject();
			if (!linked(c, u))
				continue;
			List<JsonObject> msgs = all(u, box, str(c, "doctorId"), str(c, "platform"));
			JsonObject last = msgs.isEmpty() ? new JsonObject() : msgs.get(0);
			boolean unread = false;
			for (JsonObject m : msgs)
				unread |= "0".equals(str(m, "fromUser")) && !"1".equals(str(m, "read"));
			JsonObject row = new JsonObject();
			for (String k : new String[] { "doctorId", "doctorName", "imageUrl", "work", "platform" })
				row.addProperty(k, str(c, k));
			row.addProperty("time", msgs.isEmpty() ? "0" : str(last, "time"));
			row.addProperty("type", str(last, "type"));
			row.addProperty("content", str(last, "content"));
			row.addProperty("suggestStatus", unread ? "0" : "1");
			row.addProperty("hasContent", msgs.isEmpty() ? "0" : "1");
			rows.add(row);
		}
		return ok("doctorList", rows);
	}

	/** The page [start, start+limit) of the newest-first list, each message in the app's keys. */
	private static JsonArray page(List<JsonObject> msgs, Req q, String sideKey, boolean userSide) {
		JsonArray data = new JsonArray();
		int start = Math.max(q.i("start", 0), 0), end = Math.min(msgs.size(), start + Math.max(q.i("limit", 0), 0));
		for (int i = start; i < end; i++) {
			JsonObject m = msgs.get(i), r = new JsonObject();
			r.addProperty("create_time", str(m, "time"));
			for (String k : new String[] { "content", "type", "url", "bigImageUrl", "duration" })
				r.addProperty(k, str(m, k));
			r.addProperty("status", "1");
			r.addProperty(sideKey, "1".equals(str(m, "fromUser")) == userSide ? "1" : "0");
			data.add(r);
		}
		return data;
	}

	private static JsonObject chatList(Req q, String list, String box) {
		JsonObject c = contact(q, list);
		List<JsonObject> msgs = all(Store.auth(q), box, str(c, "doctorId"), str(c, "platform"));
		JsonObject r = ok("data", page(msgs, q, "iscoming", false));
		r.addProperty("count", String.valueOf(msgs.size()));
		return r;
	}

	private static JsonObject serviceList(Req q) {
		List<JsonObject> msgs = all(Store.auth(q), "service", null, null);
		JsonObject data = new JsonObject();
		data.addProperty("totalCount", String.valueOf(msgs.size()));
		data.add("itemList", page(msgs, q, "is_user_msg", true));
		return ok("data", data);
	}

	/** A new message of the user: text, a photo (part imagePart) or a voice (part voice, with duration). */
	private static JsonObject send(Req q, JsonObject contact, String box, String imagePart) throws Exception {
		JsonObject u = Store.auth(q), m = message(u, box, contact == null ? "" : str(contact, "doctorId"),
				contact == null ? "" : str(contact, "platform"));
		if (q.files.containsKey(imagePart)) {
			m.addProperty("type", "1");
			m.addProperty("url", keep(q.files.get(imagePart), m, ".jpg"));
			m.add("bigImageUrl", m.get("url"));
		} else if (q.files.containsKey("voice")) {
			m.addProperty("type", "2");
			m.addProperty("url", keep(q.files.get("voice"), m, ".amr"));
			m.addProperty("duration", String.valueOf(Math.max(q.i("duration", 0), 0)));
		} else if (!q.p("content").trim().isEmpty()) {
			m.addProperty("type", "0");
			m.addProperty("content", q.p("content"));
		} else {
			throw new Fail(1, "发送内容不能为空");
		}
		Store.list("chats").add(m);
		return ok();
	}

	/** A message from the user, timed now or just after the conversation's newest (times identify messages). */
	private static JsonObject message(JsonObject u, String box, String peer, String platform) {
		List<JsonObject> msgs = all(u, box, peer, platform);
		long time = Long.parseLong(Store.now());
		if (!msgs.isEmpty())
			time = Math.max(time, Long.parseLong(str(msgs.get(0), "time")) + 1);
		JsonObject m = new JsonObject();
		m.addProperty("id", Store.nextId("chats", "id"));
		m.addProperty("userID", str(u, "userID"));
		m.addProperty("box", box);
		m.addProperty("peer", peer);
		m.addProperty("platform", platform);
		m.addProperty("time", String.valueOf(time));
		m.addProperty("fromUser", "1");
		m.addProperty("read", "1");
		return m;
	}

	/** Serves the upload under a name of its own: the app caches media by the URL's last segment. */
	private static String keep(String url, JsonObject m, String ext) throws Exception {
		return StubServer.save("chat" + str(m, "id") + ext, Files.readAllBytes(StubServer.file(new URI(url).getPath())));
	}

	private static JsonObject userList(Req q) {
		JsonObject u = Store.auth(q);
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : Store.list("dlfx")) {
			JsonObject c = e.getAsJsonObject();
			if (linked(c, u) && str(c, "cid_type").equals(q.p("cid_type")))
				found.add(c);
		}
		JsonArray items = new JsonArray();
		int start = Math.max(q.i("start", 0), 0), end = Math.min(found.size(), start + Math.max(q.i("limit", 0), 0));
		for (int i = start; i < end; i++) {
			JsonObject c = found.get(i), r = new JsonObject();
			List<JsonObject> msgs = all(u, "dlfx", str(c, "doctorId"), str(c, "platform"));
			JsonObject last = msgs.isEmpty() ? new JsonObject() : msgs.get(0);
			r.addProperty("cid", str(c, "doctorId"));
			r.addProperty("cid_name", str(c, "doctorName"));
			r.addProperty("cid_phone", str(c, "phone"));
			r.addProperty("cid_img", str(c, "imageUrl"));
			r.addProperty("doctor_job", str(c, "work"));
			r.addProperty("msg_type", str(last, "type"));
			r.addProperty("msg_content", str(last, "content"));
			r.addProperty("msg_last_time", msgs.isEmpty() ? "0" : str(last, "time"));
			items.add(r);
		}
		JsonObject data = new JsonObject();
		data.add("itemList", items);
		return ok("data", data);
	}

	/** Articles newest first, tag "0" meaning every category. */
	private static JsonObject articles(Req q) {
		Store.auth(q);
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : Store.list("articles")) {
			JsonObject a = e.getAsJsonObject();
			if ("0".equals(q.p("tags")) || str(a, "tag").equals(q.p("tags")))
				found.add(a);
		}
		found.sort((a, b) -> Long.compare(Long.parseLong(str(b, "crtime")), Long.parseLong(str(a, "crtime"))));
		JsonArray items = new JsonArray();
		int start = Math.max(q.i("start", 0), 0), end = Math.min(found.size(), start + Math.max(q.i("limit", 0), 0));
		for (int i = start; i < end; i++) {
			JsonObject a = found.get(i), r = new JsonObject();
			r.addProperty("title", str(a, "title"));
			r.addProperty("crtime", str(a, "crtime"));
			r.addProperty("url", "http://www.healthapp.example/article.php?id=" + str(a, "id"));
			items.add(r);
		}
		JsonObject data = new JsonObject();
		data.add("itemList", items);
		return ok("data", data);
	}

	/** Customer-desk messages newest first: after a time (strictly newer, the oldest of them first served) or before one. */
	private static JsonObject msgList(Req q) {
		JsonObject u = Store.auth(q), desk = Store.db.getAsJsonObject("customerService");
		String after = q.p("updateTimeAfter"), before = q.p("updateTimeBefore");
		int limit = Math.max(q.i("limit", 20), 0);
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject m : all(u, "customer", null, null)) {
			long t = Long.parseLong(str(m, "time"));
			if ((after.isEmpty() || t > Long.parseLong(after)) && (before.isEmpty() || t < Long.parseLong(before)))
				found.add(m);
		}
		if (!after.isEmpty() && found.size() > limit)
			found = found.subList(found.size() - limit, found.size());
		JsonArray data = new JsonArray();
		for (JsonObject m : found.subList(0, Math.min(limit, found.size()))) {
			boolean mine = "1".equals(str(m, "fromUser"));
			JsonObject r = new JsonObject();
			r.addProperty("msgID", str(m, "id"));
			r.addProperty("senderID", mine ? str(u, "userID") : str(desk, "customerID"));
			r.addProperty("receiverID", mine ? str(desk, "customerID") : str(u, "userID"));
			r.addProperty("userName", mine ? str(u, "userName") : str(desk, "customerName"));
			r.addProperty("userAvatar", mine ? str(u, "avatarSmall") : str(desk, "avatarSmall"));
			r.addProperty("sendTime", str(m, "time"));
			r.addProperty("content", str(m, "content"));
			data.add(r);
		}
		return ok("data", data);
	}

	private static JsonObject addMsg(Req q) {
		JsonObject u = Store.auth(q);
		String msg = q.p("msg").trim();
		if (msg.isEmpty() || msg.length() > 160)
			throw new Fail(1, "发送内容长度应为1到160个字符");
		JsonObject m = message(u, "customer", "", "");
		m.addProperty("type", "0");
		m.addProperty("content", msg);
		Store.list("chats").add(m);
		JsonObject data = new JsonObject();
		data.addProperty("createTime", str(m, "time"));
		return ok("data", data);
	}
}
