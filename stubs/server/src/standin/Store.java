package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in backend's data, all in memory: the reference seed (places, interests) read from standin/seed.json,
 * and what use makes (users, sessions, captchas, images, groups, activities, comments, messages).
 * Callers hold the lock on the Store while they read or change it.
 */
class Store {

	static final ZoneId ZONE = ZoneId.systemDefault();
	static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZONE);
	static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE);
	static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm").withZone(ZONE);
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("M月d日").withZone(ZONE);
	static final SecureRandom RANDOM = new SecureRandom();

	static class Place {
		int id, parentId;
		String name, value;
		double lat, lng;
	}

	static class Interest {
		int id, level, parentId, ordinal;
		String name, picKey;
	}

	static class User {
		int id, sex, age;
		String mobile, nickname, salt, hash, picKey = "", signature = "";
		List<Integer> interests = new ArrayList<Integer>();
		int[] privacy = { 1, 1, 1, 1 }; // group, system, stranger, member
	}

	static class Image {
		byte[] bytes;
		String type;
	}

	/** What the map screen counts and lists: a group or an activity with its place. */
	static class Located {
		int id, creatorId, provinceId, cityId, areaId;
		String name, description, address;
		double lat, lng;
		List<Integer> interests;
	}

	static class Group extends Located {
		String picKey;
		long createTime;
		Map<Integer, Long> members = new LinkedHashMap<Integer, Long>(); // userId -> join time, creator excluded
	}

	static class Act extends Located {
		int type, typeId, maxJoiners, status = 1;
		long timeStart, timeEnd;
		double fee;
		List<String> picKeys;
		Map<Integer, Long> joiners = new LinkedHashMap<Integer, Long>(); // creator excluded
	}

	static class Comment {
		int id, activityId, userId;
		String content;
		List<String> picKeys;
		long createTime;
	}

	static class Msg {
		int id, receiverId, type, typeId;
		String content;
		long updateTime;
		boolean read;
	}

	final List<Place> provinces = new ArrayList<Place>(), cities = new ArrayList<Place>(), areas = new ArrayList<Place>();
	final List<Interest> interests = new ArrayList<Interest>();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	final Map<String, String[]> captchas = new HashMap<String, String[]>(); // mobile -> {code, expiry s}
	final Map<String, Image> images = new HashMap<String, Image>();
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	final Map<Integer, Act> acts = new LinkedHashMap<Integer, Act>();
	final List<Comment> comments = new ArrayList<Comment>();
	final List<Msg> messages = new ArrayList<Msg>();
	private int seq;

	Store() throws Exception {
		InputStream in = Store.class.getResourceAsStream("/standin/seed.json");
		JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		places(seed.getJSONArray("provinces"), provinces, null);
		places(seed.getJSONArray("cities"), cities, "provinceId");
		places(seed.getJSONArray("areas"), areas, "cityId");
		JSONArray a = seed.getJSONArray("interests");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Interest t = new Interest();
			t.id = o.getInt("id");
			t.name = o.getString("name");
			t.level = o.getInt("level");
			t.parentId = o.getInt("parentId");
			t.picKey = o.optString("picKey");
			t.ordinal = o.getInt("ordinal");
			interests.add(t);
		}
		Collections.sort(interests, new Comparator<Interest>() {
			public int compare(Interest x, Interest y) {
				return x.ordinal - y.ordinal;
			}
		});
	}

	private static void places(JSONArray a, List<Place> to, String parentKey) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Place p = new Place();
			p.id = o.getInt("id");
			p.parentId = parentKey == null ? 0 : o.getInt(parentKey);
			p.value = o.getString("value");
			p.name = o.optString("name", p.value);
			p.lat = o.getDouble("lat");
			p.lng = o.getDouble("lng");
			to.add(p);
		}
	}

	int nextId() {
		return ++seq;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String minute(long s) {
		return MINUTE.format(Instant.ofEpochSecond(s));
	}

	static LocalDate day(long s) {
		return Instant.ofEpochSecond(s).atZone(ZONE).toLocalDate();
	}

	static String token() {
		byte[] b = new byte[12];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String hash(String salt, String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : d)
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** "3,7," / "" / "null" -> [3, 7]; items that are not numbers are skipped. */
	static List<Integer> ids(String s) {
		List<Integer> l = new ArrayList<Integer>();
		for (String x : s.split(",")) {
			try {
				l.add(Integer.parseInt(x.trim()));
			} catch (NumberFormatException e) {
			}
		}
		return l;
	}

	static List<String> keys(String s) {
		List<String> l = new ArrayList<String>();
		for (String x : s.split(","))
			if (!x.trim().isEmpty() && !x.trim().equals("null"))
				l.add(x.trim());
		return l;
	}

	static String join(List<String> l) {
		return String.join(",", l);
	}

	static boolean shares(List<Integer> a, List<Integer> b) {
		for (Integer x : a)
			if (b.contains(x))
				return true;
		return false;
	}

	/** Haversine distance in metres. */
	static double dist(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A JSON object from key, value pairs. */
	static JSONObject o(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static Place find(List<Place> l, int id) {
		for (Place p : l)
			if (p.id == id)
				return p;
		return null;
	}

	// ---- users

	User session(String token) {
		Integer id = sessions.get(token);
		return id == null ? null : users.get(id);
	}

	User byName(String nicknameOrMobile) {
		for (User u : users.values())
			if (u.nickname.equals(nicknameOrMobile) || u.mobile.equals(nicknameOrMobile))
				return u;
		return null;
	}

	void newCaptcha(String mobile) {
		String code = String.valueOf(100000 + RANDOM.nextInt(900000));
		captchas.put(mobile, new String[] { code, String.valueOf(now() + 600) });
		System.out.println("[stand-in] captcha for " + mobile + ": " + code);
	}

	boolean captchaOk(String mobile, String code) {
		String[] c = captchas.get(mobile);
		return c != null && c[0].equals(code.trim()) && Long.parseLong(c[1]) >= now();
	}

	void setPassword(User u, String password) {
		u.salt = token();
		u.hash = hash(u.salt, password);
	}

	void message(int receiverId, int type, int typeId, String content) {
		Msg m = new Msg();
		m.id = nextId();
		m.receiverId = receiverId;
		m.type = type;
		m.typeId = type == 3 ? m.id : typeId;
		m.content = content;
		m.updateTime = now();
		messages.add(m);
	}

	// ---- shapes the app reads

	static JSONObject interestJson(Interest t) throws JSONException {
		return o("id", t.id, "name", t.name, "level", t.level, "parentId", t.parentId, "picKey", t.picKey, "ordinal", t.ordinal);
	}

	JSONArray interestsOf(List<Integer> ids) throws JSONException {
		JSONArray a = new JSONArray();
		for (Interest t : interests)
			if (ids.contains(t.id))
				a.put(interestJson(t));
		return a;
	}

	JSONObject info(User u) throws JSONException {
		return o("id", u.id, "name", u.nickname, "nickname", u.nickname, "mobile", u.mobile, "picKey", u.picKey, "sex", u.sex,
				"age", u.age, "signature", u.signature, "interests", interestsOf(u.interests));
	}

	static JSONObject userBrief(User u) throws JSONException {
		return o("id", u.id, "picKey", u.picKey, "nickname", u.nickname, "age", u.age, "sex", u.sex);
	}

	/** A placeholder PNG for a seed picKey: a coloured disc. */
	static byte[] placeholder(String key) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		int rgb = 0xFF404040 + (key.hashCode() & 0x7F7F7F);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				if ((x - 31.5) * (x - 31.5) + (y - 31.5) * (y - 31.5) <= 900)
					img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	boolean seedKey(String key) {
		for (Interest t : interests)
			if (!key.isEmpty() && key.equals(t.picKey))
				return true;
		return false;
	}
}
