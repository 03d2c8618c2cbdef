package stubserver;

import static stubserver.Store.str;
import static stubserver.StubServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

/** Profile, password, record sharing and its view log, free product claims, linked meters and their QR codes. */
final class ProfileApi {
	private static final String API = AccountApi.API, WWW = "http://www.healthapp.example";
	private static final String NUM = "|\\d+(\\.\\d+)?";

	static void register() {
		writeImage("/images/meter.png", 0xFF2E9E6B);
		StubServer.register(API + "hrUserInfo", q -> {
			JsonObject u = self(q), r = ok(), info = new JsonObject();
			info.addProperty("real_name", str(u, "userName"));
			info.addProperty("gender", "1".equals(str(u, "gender")) ? "男" : "女");
			for (String k : new String[] { "birthday", "height", "weight", "waistline", "messageReceiveMobile" })
				info.addProperty(k, str(u, k));
			r.add("usersInfo", info);
			return r;
		});
		StubServer.register(API + "isHaveReferee", q -> {
			JsonObject r = ok();
			r.addProperty("haveRefferee", str(Store.auth(q), "referee").isEmpty() ? "0" : "1");
			return r;
		});
		StubServer.register(API + "updateHrUserInfo", ProfileApi::updateHrUserInfo);
		StubServer.register(API + "updatePwd", q -> {
			JsonObject u = Store.auth(q);
			if (!str(u, "password").equals(q.p("oldPwd")))
				throw new Fail(1, "原密码错误");
			if (q.p("newPwd").isEmpty())
				throw new Fail(1, "新密码不能为空");
			u.addProperty("password", q.p("newPwd"));
			return ok();
		});
		StubServer.register(API + "addShare", ProfileApi::addShare);
		StubServer.register(API + "getShareList", q -> {
			JsonObject u = Store.auth(q);
			JsonArray list = new JsonArray();
			for (JsonObject s : objects("shares"))
				if (str(s, "userID").equals(str(u, "userID")) && (q.p("subUserID").isEmpty() || q.p("subUserID").equals(str(s, "subUserID")))) {
					JsonObject t = Store.user(str(s, "targetID")), r = new JsonObject();
					r.addProperty("shareID", str(s, "shareID"));
					r.addProperty("userName", str(t, "userName"));
					r.addProperty("userAvatar", str(t, "avatarSmall"));
					list.add(r);
				}
			return ok("shareList", list);
		});
		StubServer.register(API + "delShare", q -> {
			JsonObject s = Store.find("shares", "shareID", q.p("shareID"));
			if (s == null || !str(s, "userID").equals(str(Store.auth(q), "userID")))
				throw new Fail(1, "该分享不存在");
			Store.list("shares").remove(s);
			return ok();
		});
		StubServer.register(API + "favoritesList", q -> {
			JsonObject u = Store.auth(q), m = q.p("subUserID").isEmpty() || q.p("subUserID").equals(str(u, "userID")) ? u
					: Store.userByMobile(str(member(u, q.p("subUserID")), "friendMobile"));
			JsonArray list = new JsonArray();
			for (JsonObject s : objects("shares"))
				if (m != null && str(s, "targetID").equals(str(m, "userID"))) {
					JsonObject f = new JsonObject(), r = record(s);
					f.addProperty("userName", str(r, "userName"));
					f.addProperty("userAvatar", str(r, "avatarSmall"));
					f.addProperty("url", WWW + "/healthRecord?shareID=" + str(s, "shareID") + "&viewUserID=" + str(m, "userID"));
					list.add(f);
				}
			return ok("favoritesList", list);
		});
		StubServer.register("/healthRecord", ProfileApi::healthRecord);
		StubServer.register(API + "viewLog", q -> {
			List<JsonObject> logs = viewLogs(str(Store.auth(q), "userID"), q.p("viewUserID"));
			int start = q.i("start", 0), end = Math.min(logs.size(), start + q.i("limit", 10));
			JsonArray data = new JsonArray();
			for (int i = start; i < end; i++)
				data.add(logs.get(i));
			return ok("data", data);
		});
		StubServer.register(API + "delCareMeAccount", q -> {
			String mobile = str(Store.auth(q), "mobile");
			if (!Store.list("subUsers").asList().removeIf(e -> str(e.getAsJsonObject(), "ownerID").equals(q.p("subUserID"))
					&& str(e.getAsJsonObject(), "friendMobile").equals(mobile)))
				throw new Fail(1, "该用户未关心您");
			return ok();
		});
		StubServer.register(API + "delSubAccount", q -> {
			if (!Store.list("subUsers").remove(member(Store.auth(q), q.p("subUserID"))))
				throw new Fail(1, "该亲友不存在");
			return ok();
		});
		StubServer.register(API + "getNotAddRelatives", q -> ok("relativestList", notAdded(Store.auth(q))));
		StubServer.register(API + "requestAddRelative", ProfileApi::requestAddRelative);
		StubServer.register(API + "AgreeOrCancelAddedRelative", ProfileApi::answerRelative);
		StubServer.register(API + "freeReceive", ProfileApi::freeReceive);
		StubServer.register(API + "getProductBindList", q -> {
			JsonObject u = Store.auth(q);
			JsonArray list = new JsonArray();
			for (JsonObject p : objects("products")) {
				JsonObject row = p.deepCopy(), m = null;
				for (JsonObject x : objects("meters"))
					if (str(x, "userID").equals(str(u, "userID")) && str(x, "deviceType").equals(str(p, "deviceType")))
						m = x;
				row.addProperty("bindState", m == null ? "0" : "1");
				row.addProperty("deviceNumber", m == null ? "" : str(m, "deviceSN"));
				list.add(row);
			}
			return ok("bindList", list);
		});
		StubServer.register(API + "operateDevice", ProfileApi::operateDevice);
		StubServer.register(API + "getQrcode", q -> {
			Store.auth(q);
			JsonObject m = meter(q.p("product_code")), data = new JsonObject();
			data.addProperty("url", WWW + "/careMe?product_code=" + str(m, "deviceSN"));
			data.addProperty("img_url", qrCode(str(m, "deviceSN")));
			return ok("data", data);
		});
		StubServer.register(API + "getShareUrl", q -> {
			JsonObject u = Store.auth(q), m = meter(q.p("product_code")), data = new JsonObject();
			String sn = str(m, "deviceSN");
			if (!str(m, "userID").equals(str(u, "userID")) && !sn.equals(str(u, "deviceSN_last")))
				throw new Fail(1, "该设备不属于您");
			data.addProperty("title", "关心" + str(u, "userName") + "的健康");
			data.addProperty("content", "我正在用血糖仪记录健康,扫描设备码" + sn + "添加我为亲友,一起关心我的健康:");
			data.addProperty("img", StubServer.UPLOAD_HOST + "/images/meter.png");
			data.addProperty("url", WWW + "/careMe?product_code=" + sn);
			return ok("data", data);
		});
		StubServer.register("/careMe", q -> {
			JsonObject m = meter(q.p("product_code")), u = Store.user(str(m, "userID"));
			return "<html><body><h1>" + (u == null ? "该设备尚未链接" : "关心" + str(u, "userName") + "的健康")
					+ "</h1><p>设备码 " + str(m, "deviceSN") + "</p></body></html>";
		});
	}

	/** The caller, when subUserID names no one else: the profile is the account's own. */
	private static JsonObject self(Req q) {
		JsonObject u = Store.auth(q);
		if (!q.p("subUserID").isEmpty() && !q.p("subUserID").equals(str(u, "userID")))
			throw new Fail(1, "该用户不存在");
		return u;
	}

	/** Height, weight and waistline are stored as sent; name, gender, birthday and mobile only when given; a referee once. */
	private static JsonObject updateHrUserInfo(Req q) {
		JsonObject u = self(q);
		for (String k : new String[] { "height", "weight", "waistline" })
			if (!q.p(k).matches(NUM))
				throw new Fail(1, "身高、体重、腰围须为数字");
		String referee = q.p("referee");
		if (!referee.isEmpty() && (!str(u, "referee").isEmpty() || Store.userByMobile(referee) == null
				|| referee.equals(str(u, "mobile"))))
			throw new Fail(1, "推荐人不存在或已填写");
		if (!q.p("real_name").trim().isEmpty())
			u.addProperty("userName", q.p("real_name").trim());
		if (q.p("gender").matches("[12]"))
			u.addProperty("gender", q.p("gender"));
		String b = q.p("birthday");
		if (b.matches("-?\\d+"))
			u.addProperty("birthday", "0".equals(b) ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(b) * 1000)));
		for (String k : new String[] { "height", "weight", "waistline" })
			u.addProperty(k, q.p(k));
		if (!q.p("messageReceiveMobile").isEmpty())
			u.addProperty("messageReceiveMobile", q.p("messageReceiveMobile"));
		if (!referee.isEmpty())
			u.addProperty("referee", referee);
		return ok();
	}

	/** Shares the caller's record (subUserID "" or the caller) with the account of the mobile. */
	private static JsonObject addShare(Req q) {
		JsonObject u = Store.auth(q), target = Store.userByMobile(q.p("mobile").trim());
		String me = str(u, "userID"), sub = q.p("subUserID").isEmpty() ? me : q.p("subUserID");
		if (!sub.equals(me))
			member(u, sub);
		if (target == null)
			throw new Fail(1, "该账号不存在");
		if (target == u)
			throw new Fail(1, "不能分享给自己");
		for (JsonObject s : objects("shares"))
			if (str(s, "userID").equals(me) && str(s, "subUserID").equals(sub) && str(s, "targetID").equals(str(target, "userID")))
				throw new Fail(1, "已分享给该账号");
		JsonObject s = new JsonObject();
		s.addProperty("shareID", Store.nextId("shares", "shareID"));
		s.addProperty("userID", me);
		s.addProperty("subUserID", sub);
		s.addProperty("targetID", str(target, "userID"));
		s.addProperty("time", Store.now());
		Store.list("shares").add(s);
		return ok();
	}

	/** The page of a shared record as its viewer opens it; each opening is logged for the owner's viewLog. */
	private static String healthRecord(Req q) {
		JsonObject s = Store.find("shares", "shareID", q.p("shareID"));
		if (s == null || !str(s, "targetID").equals(q.p("viewUserID")))
			return "<html><body><h1>该健康档案未分享给您</h1></body></html>";
		JsonObject r = record(s), log = new JsonObject();
		boolean own = str(s, "subUserID").equals(str(s, "userID"));
		log.addProperty("ownerID", str(s, "userID"));
		log.addProperty("viewerID", q.p("viewUserID"));
		log.addProperty("content", str(Store.user(q.p("viewUserID")), "userName") + "查看了" + (own ? "您" : str(r, "userName")) + "的健康档案");
		log.addProperty("time", Store.now());
		Store.list("viewLogs").add(log);
		return "<html><body><h1>" + str(r, "userName") + "的健康档案</h1><p>性别 " + ("1".equals(str(r, "gender")) ? "男" : "女")
				+ " 出生日期 " + str(r, "birthday") + " 身高 " + str(r, "height") + "cm 体重 " + str(r, "weight")
				+ "kg 腰围 " + str(r, "waistline") + "cm</p></body></html>";
	}

	/** Accounts that follow the user (added the user's mobile as a member) whom the user has not added back. */
	private static JsonArray notAdded(JsonObject u) {
		JsonArray list = new JsonArray();
		for (JsonObject m : objects("subUsers")) {
			JsonObject o = Store.user(str(m, "ownerID"));
			if (o == null || !str(m, "friendMobile").equals(str(u, "mobile")) || mine(u, str(o, "mobile")) != null)
				continue;
			JsonObject r = new JsonObject();
			r.addProperty("name", str(o, "userName"));
			r.addProperty("friendId", str(o, "userID"));
			r.addProperty("state", request(str(u, "userID"), str(o, "userID")) == null ? "0" : "1");
			list.add(r);
		}
		return list;
	}

	private static JsonObject requestAddRelative(Req q) {
		JsonObject u = Store.auth(q);
		for (JsonElement e : notAdded(u))
			if (str(e.getAsJsonObject(), "friendId").equals(q.p("relativeId"))) {
				if (request(str(u, "userID"), q.p("relativeId")) != null)
					throw new Fail(1, "您已发送过邀请");
				JsonObject r = new JsonObject();
				r.addProperty("fromID", str(u, "userID"));
				r.addProperty("toID", q.p("relativeId"));
				r.addProperty("time", Store.now());
				Store.list("relativeRequests").add(r);
				return ok();
			}
		throw new Fail(1, "该亲友不可添加");
	}

	/** The invited account answers: state "1" makes it a member (by its mobile) of the one who asked. */
	private static JsonObject answerRelative(Req q) {
		JsonObject u = Store.auth(q), r = request(q.p("relativeId"), str(u, "userID")), from = Store.user(q.p("relativeId"));
		if (r == null)
			throw new Fail(1, "该邀请不存在");
		Store.list("relativeRequests").remove(r);
		if ("1".equals(q.p("state")) && mine(from, str(u, "mobile")) == null) {
			JsonObject m = new JsonObject();
			m.addProperty("subUserID", String.valueOf(Math.max(1001, Long.parseLong(Store.nextId("subUsers", "subUserID")))));
			m.addProperty("ownerID", str(from, "userID"));
			m.addProperty("friendMobile", str(u, "mobile"));
			m.addProperty("mobile", str(u, "mobile"));
			m.addProperty("subUserName", str(u, "userName"));
			m.addProperty("relationName", "亲友");
			m.addProperty("gender", str(u, "gender"));
			for (String k : new String[] { "deviceSN", "birthday", "height", "weight", "waistline" })
				m.addProperty(k, "");
			m.addProperty("subUserAvatar", HealthApi.avatar(str(m, "subUserID")));
			m.addProperty("hasBindDevice", "0");
			m.addProperty("bindDeviceLevel", 2);
			m.addProperty("hasSee", "1");
			m.addProperty("updateTime", Store.now());
			Store.list("subUsers").add(m);
		}
		return ok();
	}

	private static JsonObject request(String from, String to) {
		for (JsonObject r : objects("relativeRequests"))
			if (str(r, "fromID").equals(from) && str(r, "toID").equals(to))
				return r;
		return null;
	}

	/** The user's member linked to this mobile, or null. */
	private static JsonObject mine(JsonObject u, String mobile) {
		for (JsonObject m : objects("subUsers"))
			if (str(m, "ownerID").equals(str(u, "userID")) && str(m, "friendMobile").equals(mobile))
				return m;
		return null;
	}

	private static JsonObject member(JsonObject u, String subUserID) {
		for (JsonObject m : objects("subUsers"))
			if (str(m, "ownerID").equals(str(u, "userID")) && str(m, "subUserID").equals(subUserID))
				return m;
		throw new Fail(1, "该亲友不存在");
	}

	/** The shared record's person as user fields: the owner, or the owner's member. */
	private static JsonObject record(JsonObject share) {
		JsonObject owner = Store.user(str(share, "userID"));
		if (str(share, "subUserID").equals(str(owner, "userID")))
			return owner;
		JsonObject m = member(owner, str(share, "subUserID")), r = m.deepCopy();
		r.addProperty("userName", str(m, "subUserName"));
		r.addProperty("avatarSmall", str(m, "subUserAvatar"));
		return r;
	}

	private static JsonObject freeReceive(Req q) {
		JsonObject u = Store.auth(q);
		if (!q.p("uid").equals(str(u, "userID")))
			throw new Fail(1, "用户信息有误");
		if (q.p("userName").isEmpty() || !q.p("phone").matches("1\\d{10}"))
			throw new Fail(1, "请填写正确的姓名和手机号码");
		JsonObject m = Store.find("meters", "deviceSN", q.p("id"));
		if (m == null || !str(m, "userID").equals(str(u, "userID")))
			throw new Fail(1, "请先链接设备再领取");
		if (Store.find("freeClaims", "id", q.p("id")) != null)
			throw new Fail(1, "该设备已领取过");
		JsonObject c = new JsonObject();
		for (String k : new String[] { "id", "uid", "userName", "phone" })
			c.addProperty(k, q.p(k));
		c.addProperty("time", Store.now());
		Store.list("freeClaims").add(c);
		return ok();
	}

	/** opType "1" links the meter to the caller (freeing the caller's former one), "2" unlinks it. */
	private static JsonObject operateDevice(Req q) {
		JsonObject u = Store.auth(q), m = meter(q.p("deviceSN"));
		String me = str(u, "userID"), owner = str(m, "userID");
		if ("1".equals(q.p("opType"))) {
			if (!owner.isEmpty() && !owner.equals(me))
				throw new Fail(1, "该设备已被其他用户链接");
			for (JsonObject x : objects("meters"))
				if (str(x, "userID").equals(me))
					x.addProperty("userID", "");
			m.addProperty("userID", me);
			u.addProperty("deviceSN", str(m, "deviceSN"));
			u.addProperty("deviceSN_last", str(m, "deviceSN"));
			u.addProperty("hasBindDevice", "1");
		} else if ("2".equals(q.p("opType"))) {
			if (!owner.equals(me))
				throw new Fail(1, "您未链接该设备");
			m.addProperty("userID", "");
			u.addProperty("deviceSN", "");
			u.addProperty("hasBindDevice", "0");
		} else {
			throw new Fail(1, "操作类型有误");
		}
		return ok();
	}

	private static JsonObject meter(String sn) {
		JsonObject m = Store.find("meters", "deviceSN", sn.trim());
		if (m == null)
			throw new Fail(1, "设备号无效");
		return m;
	}

	/** The viewer's views of the owner's records, newest first. */
	static List<JsonObject> viewLogs(String owner, String viewer) {
		List<JsonObject> logs = new ArrayList<>();
		for (JsonObject l : objects("viewLogs"))
			if (str(l, "ownerID").equals(owner) && str(l, "viewerID").equals(viewer))
				logs.add(0, l);
		return logs;
	}

	private static List<JsonObject> objects(String key) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonElement e : Store.list(key))
			r.add(e.getAsJsonObject());
		return r;
	}

	/** A QR code of the text as a served PNG; its URL. */
	private static String qrCode(String text) {
		try {
			BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return StubServer.save(text + ".png", out.toByteArray());
		} catch (WriterException | IOException e) {
			throw new Fail(1, "二维码生成失败");
		}
	}

	private static void writeImage(String urlPath, int color) {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, color);
		try {
			Path f = StubServer.file(urlPath);
			Files.createDirectories(f.getParent());
			ImageIO.write(img, "png", f.toFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
