package standin;

import static standin.StandInServer.ok;
import static standin.Store.o;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Fail;
import standin.StandInServer.Req;
import standin.Store.Act;
import standin.Store.Interest;
import standin.Store.Msg;
import standin.Store.Place;
import standin.Store.User;

/** /api/user/*: accounts, captchas, profile, privacy, messages, interests and city look-ups. */
class UserApi {

	static JSONObject handle(Store s, String op, Req r) throws Exception {
		switch (op) {
		case "login": {
			User u = s.byName(r.s("nickname"));
			if (u == null || !u.hash.equals(Store.hash(u.salt, r.p.getOrDefault("password", ""))))
				throw new Fail("用户名或密码错误");
			String token = Store.token();
			s.sessions.put(token, u.id);
			return ok().put("token", token).put("info", s.info(u));
		}
		case "get-captcha": {
			String mobile = r.s("mobile");
			if (!mobile.matches("\\d{11}"))
				throw new Fail("请输入正确的手机号");
			s.newCaptcha(mobile); // to the phone only, not in the reply
			return ok();
		}
		case "register":
			return register(s, r);
		case "reset-pwd": {
			String mobile = r.s("mobile");
			if (!s.captchaOk(mobile, r.s("captcha")))
				throw new Fail("验证码错误或已过期");
			User u = s.byName(mobile);
			if (u == null || !u.mobile.equals(mobile))
				throw new Fail("该手机号未注册");
			String pw = r.p.getOrDefault("password", "");
			if (!pw.equals(r.p.getOrDefault("rePassword", "")))
				throw new Fail("两次输入的密码不一致");
			s.captchas.remove(mobile);
			s.setPassword(u, pw);
			return ok();
		}
		case "update":
			return update(s, r);
		case "interests": {
			JSONArray data = new JSONArray();
			for (Interest t : s.interests)
				if (t.level == 1) {
					JSONArray children = new JSONArray();
					for (Interest c : s.interests)
						if (c.parentId == t.id)
							children.put(Store.interestJson(c));
					data.put(Store.interestJson(t).put("children", children));
				}
			return ok().put("data", data);
		}
		case "cities": {
			String text = r.s("cityName");
			JSONArray a = new JSONArray();
			if (!text.isEmpty())
				for (Place c : s.cities)
					if (c.value.contains(text) || c.name.contains(text))
						a.put(city(c));
			return ok().put("city", a);
		}
		case "city": {
			Place c = findCity(s, r.s("cityName"));
			if (c == null)
				throw new Fail("未找到城市");
			return ok().put("city", city(c));
		}
		case "activity": {
			int cityId = r.i("cityId", 0);
			long now = Store.now();
			List<Act> rows = new ArrayList<Act>();
			for (Act a : s.acts.values())
				if (a.cityId == cityId && a.timeEnd >= now)
					rows.add(a);
			ActivityApi.sortByStart(rows, false);
			JSONArray data = new JSONArray();
			for (Act a : rows.subList(0, Math.min(rows.size(), Math.max(0, r.i("pageCount", 5)))))
				data.put(ActivityApi.row(s, a));
			return ok().put("cnt", rows.size()).put("data", data);
		}
		case "messages":
			return messages(s, r);
		case "read-message": {
			User u = r.need();
			int type = r.i("type", 0), typeId = r.i("typeId", 0);
			JSONArray a = new JSONArray();
			for (Msg m : s.messages)
				if (m.receiverId == u.id && m.type == type && m.typeId == typeId) {
					m.read = true;
					a.put(msg(m));
				}
			return ok().put("messages", a);
		}
		case "send-message": {
			User u = r.need();
			String content = r.s("content");
			if (content.isEmpty())
				throw new Fail("留言内容不能为空");
			if (!s.users.containsKey(r.i("receiveId", 0)))
				throw new Fail("用户不存在");
			s.message(r.i("receiveId", 0), 1, u.id, Store.html(content));
			return ok("发送成功");
		}
		case "privacy": {
			int[] p = r.need().privacy;
			return ok().put("privacy", new JSONArray().put(o("group", p[0], "system", p[1], "stranger", p[2], "member", p[3])));
		}
		case "update-privacy": {
			int[] p = r.need().privacy;
			String[] keys = { "group", "system", "stranger", "member" };
			for (int i = 0; i < 4; i++)
				p[i] = r.i(keys[i], p[i]) == 0 ? 0 : 1;
			return ok();
		}
		default:
			return null;
		}
	}

	private static JSONObject register(Store s, Req r) throws Exception {
		String nickname = r.s("nickname"), mobile = r.s("mobile"), pw = r.p.getOrDefault("password", "");
		if (!pw.equals(r.p.getOrDefault("rePassword", "")))
			throw new Fail("两次输入的密码不一致");
		if (pw.length() < 6 || pw.length() > 12)
			throw new Fail("密码需要6-12位");
		if (nickname.isEmpty())
			throw new Fail("请输入昵称");
		if (!s.captchaOk(mobile, r.s("captcha")))
			throw new Fail("验证码错误或已过期");
		for (User x : s.users.values()) {
			if (x.mobile.equals(mobile))
				throw new Fail("该手机号已注册");
			if (x.nickname.equals(nickname) || x.mobile.equals(nickname) || x.nickname.equals(mobile))
				throw new Fail("该昵称已被使用");
		}
		s.captchas.remove(mobile);
		User u = new User();
		u.id = s.nextId();
		u.nickname = nickname;
		u.mobile = mobile;
		u.interests = Store.ids(r.s("interestIds"));
		s.setPassword(u, pw);
		s.users.put(u.id, u);
		s.message(u.id, 3, 0, "<b>欢迎加入，" + Store.html(nickname) + "！</b>快去看看身边的活动和圈子吧。");
		return ok();
	}

	private static JSONObject update(Store s, Req r) throws Exception {
		User u = r.need();
		if (r.has("passwordOld")) {
			if (!u.hash.equals(Store.hash(u.salt, r.p.get("passwordOld"))))
				throw new Fail("原密码错误");
			String pw = r.p.getOrDefault("passwordNew", "");
			if (!pw.equals(r.p.getOrDefault("rePasswordNew", "")))
				throw new Fail("两次输入的密码不一致");
			s.setPassword(u, pw);
			return ok();
		}
		String nickname = r.s("nickname");
		if (!nickname.isEmpty() && !nickname.equals(u.nickname)) {
			for (User x : s.users.values())
				if (x != u && (x.nickname.equals(nickname) || x.mobile.equals(nickname)))
					throw new Fail("该昵称已被使用");
			u.nickname = nickname;
		}
		if (!r.s("picKey").isEmpty() && !r.s("picKey").equals("null"))
			u.picKey = r.s("picKey");
		u.sex = Math.max(0, Math.min(2, r.i("sex", u.sex)));
		u.age = Math.max(0, r.i("age", u.age));
		if (r.has("signature"))
			u.signature = r.s("signature");
		List<Integer> ids = Store.ids(r.s("interestIds"));
		if (!ids.isEmpty())
			u.interests = ids;
		return ok("修改成功").put("info", s.info(u));
	}

	private static JSONObject messages(Store s, Req r) throws Exception {
		int type = r.i("type", 1);
		int[] unread = new int[4];
		Map<Integer, Msg> latest = new LinkedHashMap<Integer, Msg>();
		Map<Integer, Boolean> allRead = new LinkedHashMap<Integer, Boolean>();
		if (r.user != null)
			for (Msg m : s.messages) {
				if (m.receiverId != r.user.id)
					continue;
				if (!m.read && m.type >= 1 && m.type <= 3)
					unread[m.type]++;
				if (m.type == type) {
					latest.put(m.typeId, m);
					allRead.put(m.typeId, allRead.getOrDefault(m.typeId, true) && m.read);
				}
			}
		List<Msg> threads = new ArrayList<Msg>(latest.values());
		Collections.sort(threads, new Comparator<Msg>() {
			public int compare(Msg a, Msg b) {
				return b.id - a.id;
			}
		});
		JSONArray a = new JSONArray();
		for (Msg m : r.page(threads, 10)) {
			JSONObject row = msg(m).put("read", allRead.get(m.typeId) ? 1 : 0);
			if (m.type == 1 && s.users.containsKey(m.typeId)) {
				User from = s.users.get(m.typeId);
				row.put("typeInfo", o("nickname", from.nickname, "picKey", from.picKey));
			} else if (m.type == 2 && s.groups.containsKey(m.typeId)) {
				Store.Group g = s.groups.get(m.typeId);
				row.put("typeInfo", o("name", g.name, "picKey", g.picKey));
			}
			a.put(row);
		}
		return ok().put("messages", a).put("countInfo", o("cntPersonal", unread[1], "cntGroup", unread[2], "cntSystem", unread[3]));
	}

	private static JSONObject msg(Msg m) throws Exception {
		return o("id", m.id, "content", m.content, "updateTime", Store.minute(m.updateTime), "type", m.type, "typeId", m.typeId,
				"read", m.read ? 1 : 0);
	}

	private static JSONObject city(Place c) throws Exception {
		return o("id", c.id, "provinceId", c.parentId, "name", c.name, "value", c.value);
	}

	/** A locality name ("重庆市" or "重庆"), or "纬度:<lat>\n经度:<lng>" for the nearest city. */
	private static Place findCity(Store s, String text) {
		String t = text.endsWith("市") ? text.substring(0, text.length() - 1) : text;
		for (Place c : s.cities)
			if (!t.isEmpty() && (c.name.equals(t) || c.value.equals(t) || c.value.equals(t + "市")))
				return c;
		if (!text.contains("纬度"))
			return null;
		Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(text);
		if (!m.find())
			return null;
		double lat = Double.parseDouble(m.group());
		if (!m.find())
			return null;
		double lng = Double.parseDouble(m.group());
		Place best = null;
		for (Place c : s.cities)
			if (best == null || Store.dist(lat, lng, c.lat, c.lng) < Store.dist(lat, lng, best.lat, best.lng))
				best = c;
		return best;
	}
}
