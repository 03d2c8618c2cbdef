package stubserver;

import static stubserver.StubServer.ok;
import static stubserver.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

/**
 * Main screen: online state, the latest values, the month chart and the measured days of a member, computed from
 * the stored "measurements" ({subUserID, measure_type 0 systolic / 1 diastolic / 2 heart rate / 3 glucose,
 * measure_value, time}); the glucose count, the blood-detection reports, the newest doctor suggestion, avatars.
 */
final class HealthApi {
	private static final String[] NAMES = { "收缩压", "舒张压", "心率", "血糖" };
	/** Chart bands per type (glucose in tenths): band i lies between BANDS[i-1] and BANDS[i]. */
	private static final int[][] BANDS = { { 60, 90, 140, 200 }, { 40, 60, 90, 130 }, { 40, 60, 100, 160 },
			{ 0, 39, 61, 111, 200 } };
	private static final String[] COLORS = { "0xFFFFFF", "0xD6EAF8", "0xD5F5E3", "0xFADBD8", "0xF5B7B1" };

	static void register() {
		StubServer.register(AccountApi.API + "setOnlineState", q -> {
			Store.auth(q).addProperty("appState", q.p("appState"));
			return ok();
		});
		StubServer.register(AccountApi.API + "lastMeasureData", HealthApi::lastMeasureData);
		StubServer.register(AccountApi.API + "measureList", HealthApi::measureList);
		StubServer.register(AccountApi.API + "userMeasureDate", HealthApi::userMeasureDate);
		StubServer.register(AccountApi.API + "getGlobalParams", q -> {
			Store.auth(q);
			JsonObject d = new JsonObject();
			d.addProperty("glucoseNum", String.valueOf(measures(q.p("subUserID"), 3).size()));
			return ok("data", d);
		});
		StubServer.register(AccountApi.API + "bloodDetectionList", HealthApi::bloodDetectionList);
		StubServer.register(AccountApi.API + "bloodDetectionInfo", HealthApi::bloodDetectionInfo);
		StubServer.register(AccountApi.API + "isHaveDcotor", q -> ok("isHaveDcotor", doctors(Store.auth(q)).isEmpty() ? "0" : "1"));
		StubServer.register(AccountApi.API + "getNewFirstSuggest", HealthApi::firstSuggest);
		StubServer.register(AccountApi.API + "updateAvatar", HealthApi::updateAvatar);
	}

	/** The doctors the user is a patient of. */
	private static List<JsonObject> doctors(JsonObject user) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonElement e : Store.list("doctors"))
			if (e.getAsJsonObject().getAsJsonArray("patients").contains(user.get("userID")))
				r.add(e.getAsJsonObject());
		return r;
	}

	/** The newest message a doctor of the user sent in their chats, or {} when there is none. */
	private static JsonObject firstSuggest(Req q) {
		JsonObject u = Store.auth(q), newest = null, suggest = new JsonObject();
		for (JsonElement e : Store.list("chats")) {
			JsonObject m = e.getAsJsonObject();
			if (str(m, "userID").equals(str(u, "userID")) && "doctor".equals(str(m, "box")) && "0".equals(str(m, "fromUser"))
					&& (newest == null || Long.parseLong(str(m, "time")) > Long.parseLong(str(newest, "time"))))
				newest = m;
		}
		for (JsonObject d : doctors(u))
			if (newest != null && str(d, "doctorId").equals(str(newest, "peer")) && str(d, "platform").equals(str(newest, "platform"))) {
				suggest.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Long.parseLong(str(newest, "time")) * 1000));
				suggest.addProperty("doctorName", str(d, "doctorName"));
				suggest.addProperty("type", str(newest, "type"));
				suggest.addProperty("content", str(newest, "content"));
			}
		return ok("suggest", suggest);
	}

	/** The one avatar URL of an account or member, given from the start: a missing file until a photo is uploaded. */
	static String avatar(String id) {
		return StubServer.UPLOAD_HOST + "/avatars/" + id + ".jpg";
	}

	/**
	 * The uploaded photo (part Filedata) becomes the avatar of the user or of one of the user's members, kept at its
	 * one URL, which the app downloads again after the upload.
	 */
	private static JsonObject updateAvatar(Req q) throws IOException {
		JsonObject u = Store.auth(q);
		String upload = q.files.get("Filedata");
		if (upload == null)
			throw new Fail(1, "请选择头像图片");
		JsonObject m = Store.find("subUsers", "subUserID", q.p("subUserID"));
		boolean own = q.p("subUserID").equals(str(u, "userID"));
		if (!own && (m == null || !str(m, "ownerID").equals(str(u, "userID"))))
			throw new Fail(1, "该亲友不存在");
		Path path = StubServer.file(new URL(avatar(q.p("subUserID"))).getPath());
		Files.createDirectories(path.getParent());
		Files.copy(StubServer.file(new URL(upload).getPath()), path, StandardCopyOption.REPLACE_EXISTING);
		return ok();
	}

	/** The member's measurements of one type, oldest first. */
	static List<JsonObject> measures(String subUserID, int type) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonElement e : Store.list("measurements")) {
			JsonObject m = e.getAsJsonObject();
			if (subUserID.equals(str(m, "subUserID")) && m.get("measure_type").getAsInt() == type)
				r.add(m);
		}
		r.sort(Comparator.comparingLong(m -> Long.parseLong(str(m, "time"))));
		return r;
	}

	/** The chart's y of a value: glucose in tenths of mmol/L. */
	private static int y(int type, JsonObject m) {
		double v = Double.parseDouble(str(m, "measure_value"));
		return (int) Math.round(type == 3 ? v * 10 : v);
	}

	private static JsonObject lastMeasureData(Req q) {
		Store.auth(q);
		JsonArray info = new JsonArray();
		long now = System.currentTimeMillis() / 1000;
		for (int type = 0; type < 4; type++) {
			List<JsonObject> all = measures(q.p("subUserID"), type);
			if (all.isEmpty())
				continue;
			JsonObject m = all.get(all.size() - 1), o = new JsonObject();
			int[] b = BANDS[type];
			int y = y(type, m), level = 1;
			while (level < b.length - 1 && y > b[level])
				level++;
			long ago = now - Long.parseLong(str(m, "time"));
			o.addProperty("id", str(m, "id"));
			o.addProperty("measure_value", str(m, "measure_value"));
			o.addProperty("measure_type", type);
			o.addProperty("time", str(m, "time"));
			o.addProperty("friendlyTime", ago < 3600 ? Math.max(ago / 60, 1) + "分钟前"
					: ago < 86400 ? ago / 3600 + "小时前" : ago / 86400 + "天前");
			o.addProperty("level", level);
			o.addProperty("percentage", Math.max(0, Math.min(100, (y - b[0]) * 100 / (b[b.length - 1] - b[0]))));
			info.add(o);
		}
		return ok("healthInfo", info);
	}

	private static long seconds(String date, boolean endOfDay) {
		try {
			return new SimpleDateFormat("yyyy-M-d").parse(date).getTime() / 1000 + (endOfDay ? 86399 : 0);
		} catch (ParseException e) {
			throw new Fail(1, "时间格式错误");
		}
	}

	/** One point per measured day of the range (its last reading; cnt = readings that day). */
	private static JsonObject measureList(Req q) {
		Store.auth(q);
		int type = q.i("chartType", 3);
		if (type < 0 || type > 3)
			throw new Fail(1, "图表类型错误");
		long from = seconds(q.p("beginTime"), false), to = seconds(q.p("endTime"), true);
		TreeMap<Integer, JsonObject> days = new TreeMap<>();
		TreeMap<Integer, Integer> counts = new TreeMap<>();
		Calendar c = Calendar.getInstance();
		int max = Integer.MIN_VALUE, min = Integer.MAX_VALUE, count = 0;
		String last = "";
		for (JsonObject m : measures(q.p("subUserID"), type)) {
			long t = Long.parseLong(str(m, "time"));
			if (t < from || t > to)
				continue;
			c.setTimeInMillis(t * 1000);
			int day = c.get(Calendar.DAY_OF_MONTH);
			days.put(day, m);
			counts.merge(day, 1, Integer::sum);
			max = Math.max(max, y(type, m));
			min = Math.min(min, y(type, m));
			count++;
			last = str(m, "time");
		}
		JsonObject d = new JsonObject();
		JsonArray bands = new JsonArray(), data = new JsonArray();
		int[] b = BANDS[type];
		for (int i = 0; i < b.length; i++) {
			JsonObject band = new JsonObject();
			band.addProperty("color", COLORS[i]);
			band.addProperty("height", i == 0 ? 0 : b[i] - b[i - 1]);
			band.addProperty("label", type == 3 ? String.valueOf(b[i] / 10.0).replace(".0", "") : String.valueOf(b[i]));
			band.addProperty("value", b[i]);
			bands.add(band);
		}
		for (Integer day : days.keySet()) {
			JsonObject m = days.get(day), p = new JsonObject();
			p.addProperty("cnt", counts.get(day));
			p.addProperty("xLabel", day);
			p.addProperty("xValue", str(m, "time"));
			p.addProperty("yLabel", str(m, "measure_value"));
			p.addProperty("yValue", y(type, m));
			data.add(p);
		}
		d.addProperty("showName", NAMES[type]);
		d.addProperty("maxnum", count == 0 ? 0 : max);
		d.addProperty("minnum", count == 0 ? 0 : min);
		d.addProperty("count", count);
		d.addProperty("lastDate", last);
		d.add("yBand", bands);
		d.add("data", data);
		return ok("measureDate", d);
	}

	/** {"year":{"month":{"day":readings}}} of the member's measurements of the type. */
	private static JsonObject userMeasureDate(Req q) {
		Store.auth(q);
		JsonObject years = new JsonObject();
		Calendar c = Calendar.getInstance();
		for (JsonObject m : measures(q.p("subUserID"), q.i("type", 3))) {
			c.setTimeInMillis(Long.parseLong(str(m, "time")) * 1000);
			JsonObject months = child(years, String.valueOf(c.get(Calendar.YEAR)));
			JsonObject days = child(months, String.valueOf(c.get(Calendar.MONTH) + 1));
			String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
			days.addProperty(day, days.has(day) ? days.get(day).getAsInt() + 1 : 1);
		}
		return ok("dateInfo", years);
	}

	private static JsonObject child(JsonObject o, String key) {
		if (!o.has(key))
			o.add(key, new JsonObject());
		return o.getAsJsonObject(key);
	}

	/** The member's reports, newest first, from start, at most limit. */
	private static JsonObject bloodDetectionList(Req q) {
		Store.auth(q);
		List<JsonObject> all = new ArrayList<>();
		for (JsonElement e : Store.list("bloodReports"))
			if (q.p("subUserID").equals(str(e.getAsJsonObject(), "subUserID")))
				all.add(e.getAsJsonObject());
		all.sort(Comparator.comparingLong((JsonObject r) -> Long.parseLong(str(r, "updateTime"))).reversed());
		JsonArray data = new JsonArray();
		int start = q.i("start", 0), limit = q.i("limit", 20);
		for (int i = Math.max(start, 0); i < all.size() && i < start + limit; i++)
			data.add(all.get(i));
		return ok("data", data);
	}

	/** One report of the member; reading it marks it seen. */
	private static JsonObject bloodDetectionInfo(Req q) {
		Store.auth(q);
		JsonObject r = Store.find("bloodReports", "id", q.p("ID"));
		if (r == null || !q.p("subUserID").equals(str(r, "subUserID")))
			throw new Fail(1, "该报告不存在");
		r.addProperty("hasSee", "1");
		return ok("data", r);
	}
}
