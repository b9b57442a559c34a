package standin;

import static standin.StandInServer.ok;
import static standin.Store.o;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Fail;
import standin.StandInServer.Req;
import standin.Store.Act;
import standin.Store.Comment;
import standin.Store.Group;
import standin.Store.Located;
import standin.Store.Place;
import standin.Store.User;

/** /api/activity/*: activities, joiners, comments, album, place pickers and the map screen's counts. */
class ActivityApi {

	static JSONObject handle(Store s, String op, Req r) throws Exception {
		switch (op) {
		case "list":
			return list(s, r);
		case "create":
			return create(s, r);
		case "detail": {
			Act a = act(s, r);
			User creator = s.users.get(a.creatorId);
			JSONObject d = o("name", a.name, "type", a.type, "description", a.description, "address", a.address,
					"addressLat", a.lat, "addressLng", a.lng, "timeStart", Store.minute(a.timeStart), "timeEnd",
					Store.minute(a.timeEnd), "maxJoiners", a.maxJoiners, "joined",
					r.user != null && a.joiners.containsKey(r.user.id) ? 1 : 0, "fee", (int) a.fee,
					"userInfo", Store.userBrief(creator));
			if (a.type == 1)
				d.put("groupInfo", o("name", s.groups.get(a.typeId).name));
			JSONArray joiners = new JSONArray();
			for (Integer id : a.joiners.keySet())
				joiners.put(o("activityId", a.id, "user", o("id", id, "picKey", s.users.get(id).picKey)));
			List<Comment> cs = comments(s, a);
			JSONArray comments = new JSONArray();
			for (Comment c : cs.subList(0, Math.min(3, cs.size())))
				comments.put(cmt(s, c));
			return ok().put("detail", d).put("joiners", joiners).put("comments", comments).put("joinerCnt", a.joiners.size())
					.put("commentCnt", cs.size()).put("imageCnt", images(s, a).size());
		}
		case "joiners": {
			JSONArray data = new JSONArray();
			for (Integer id : r.page(new ArrayList<Integer>(act(s, r).joiners.keySet()), 10))
				data.put(o("user", Store.userBrief(s.users.get(id))));
			return ok().put("data", data);
		}
		case "join": {
			User u = r.need();
			Act a = act(s, r);
			if (a.creatorId == u.id)
				throw new Fail("你是活动的发起人");
			if (a.joiners.containsKey(u.id))
				throw new Fail("你已报名该活动");
			if (a.timeEnd < Store.now())
				throw new Fail("活动已结束");
			if (a.joiners.size() >= a.maxJoiners)
				throw new Fail("报名人数已满");
			if (!s.captchaOk(u.mobile, r.s("captcha")))
				throw new Fail("验证码错误或已过期");
			s.captchas.remove(u.mobile);
			a.joiners.put(u.id, Store.now());
			return ok();
		}
		case "exit": {
			User u = r.need();
			if (act(s, r).joiners.remove(u.id) == null)
				throw new Fail("你未报名该活动");
			return ok();
		}
		case "comments": {
			JSONArray data = new JSONArray();
			for (Comment c : r.page(comments(s, act(s, r)), 10))
				data.put(cmt(s, c));
			return ok().put("data", data);
		}
		case "publish-comment": {
			User u = r.need();
			Act a = act(s, r);
			Comment c = new Comment();
			c.content = r.s("content");
			c.picKeys = Store.keys(r.s("imageIds"));
			if (c.content.isEmpty() && c.picKeys.isEmpty())
				throw new Fail("请输入评论内容");
			c.id = s.nextId();
			c.activityId = a.id;
			c.userId = u.id;
			c.createTime = Store.now();
			s.comments.add(c);
			return ok();
		}
		case "images": {
			List<String[]> all = images(s, act(s, r));
			JSONArray a = new JSONArray();
			for (String[] img : r.page(all, 12))
				a.put(o("url", "http://" + r.host + "/image/get/" + img[0], "userInfo", o("nickname", img[1])));
			return ok().put("images", a).put("imageCnt", all.size());
		}
		case "joiner-info": {
			User u = s.users.get(r.i("userId", 0));
			if (u == null)
				throw new Fail("用户不存在");
			return ok().put("userInfo", o("nickname", u.nickname, "picKey", u.picKey, "sex", u.sex, "signature", u.signature,
					"age", u.age, "interests", s.interestsOf(u.interests)));
		}
		case "hot-city": {
			final List<Place> cities = new ArrayList<Place>();
			final int[] counts = new int[s.cities.size()];
			for (Act a : upcoming(s))
				for (int i = 0; i < counts.length; i++)
					if (s.cities.get(i).id == a.cityId)
						counts[i]++;
			for (int i = 0; i < counts.length; i++)
				if (counts[i] > 0)
					cities.add(s.cities.get(i));
			final List<Place> seed = s.cities;
			Collections.sort(cities, new Comparator<Place>() {
				public int compare(Place x, Place y) {
					return counts[seed.indexOf(y)] - counts[seed.indexOf(x)];
				}
			});
			List<Place> top = new ArrayList<Place>(cities.subList(0, Math.min(8, cities.size())));
			Place cq = Store.find(s.cities, 500100);
			if (!top.contains(cq)) {
				if (top.size() == 8)
					top.remove(7);
				top.add(cq);
			}
			JSONArray data = new JSONArray();
			for (Place c : top)
				data.put(o("cityId", c.id, "value", c.value));
			return ok().put("data", data);
		}
		case "provinces":
			return ok().put("provinces", places(s.provinces, 0));
		case "cities":
			return ok().put("cities", places(s.cities, r.i("provinceId", 0)));
		case "areas":
			return ok().put("areas", places(s.areas, r.i("cityId", 0)));
		case "user-groups": {
			JSONArray a = new JSONArray();
			if (r.user != null)
				for (Group g : s.groups.values())
					if (g.creatorId == r.user.id)
						a.put(o("id", g.id, "name", g.name));
			return a.length() == 0 ? ok() : ok().put("groups", a);
		}
		case "count":
		case "area-activity":
		case "around":
			return near(s, r, op, new ArrayList<Located>(upcoming(s)));
		default:
			return null;
		}
	}

	// ---- list

	private static JSONObject list(Store s, Req r) throws Exception {
		User u = r.user;
		String cond = r.s("condition").toUpperCase(), kw = r.s("keyword");
		List<Integer> ids = Store.ids(r.s("interestIds"));
		int cityId = r.i("cityId", 0), groupId = r.i("groupId", 0);
		LocalDate[] window = window(r.s("date"));
		boolean past = r.s("happened").equals("1");
		long now = Store.now();
		List<Act> rows = new ArrayList<Act>();
		for (Act a : s.acts.values()) {
			boolean keep;
			switch (cond) {
			case "JOIN":
				keep = u != null && a.joiners.containsKey(u.id);
				break;
			case "CREATE":
				keep = u != null && a.creatorId == u.id;
				break;
			case "GROUP":
				keep = a.type == 1 && a.typeId == groupId;
				break;
			case "INTEREST":
				keep = !ids.isEmpty() ? Store.shares(a.interests, ids)
						: !kw.isEmpty() ? a.name.contains(kw) || a.description.contains(kw)
								: u != null && Store.shares(a.interests, u.interests);
				break;
			default:
				keep = true;
			}
			if (!keep || cityId != 0 && a.cityId != cityId || past != a.timeEnd < now)
				continue;
			LocalDate day = Store.day(a.timeStart);
			if (window != null && (day.isBefore(window[0]) || day.isAfter(window[1])))
				continue;
			rows.add(a);
		}
		if (cond.equals("HOT"))
			Collections.sort(rows, new Comparator<Act>() {
				public int compare(Act x, Act y) {
					return x.joiners.size() != y.joiners.size() ? y.joiners.size() - x.joiners.size()
							: Long.compare(x.timeStart, y.timeStart);
				}
			});
		else
			sortByStart(rows, past);
		// consecutive rows of the same day form one item
		JSONArray data = new JSONArray();
		JSONArray day = null;
		String last = null;
		for (Act a : r.page(rows, 10)) {
			String dateStr = Store.DAY.format(Instant.ofEpochSecond(a.timeStart));
			if (!dateStr.equals(last)) {
				day = new JSONArray();
				String week = "星期" + "一二三四五六日".charAt(Store.day(a.timeStart).getDayOfWeek().getValue() - 1);
				data.put(o("dateStr", dateStr, "weekStr", week, "activities", day));
				last = dateStr;
			}
			day.put(row(s, a));
		}
		return ok().put("data", data);
	}

	/** TODAY, TOMORROW, WEEK (Mon-Sun), WEEKEND (Sat-Sun of this week), MONTH; anything else is no filter. */
	private static LocalDate[] window(String date) {
		LocalDate today = LocalDate.now(Store.ZONE);
		LocalDate monday = today.with(DayOfWeek.MONDAY);
		switch (date) {
		case "TODAY":
			return new LocalDate[] { today, today };
		case "TOMORROW":
			return new LocalDate[] { today.plusDays(1), today.plusDays(1) };
		case "WEEK":
			return new LocalDate[] { monday, monday.plusDays(6) };
		case "WEEKEND":
			return new LocalDate[] { monday.plusDays(5), monday.plusDays(6) };
		case "MONTH":
			return new LocalDate[] { today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth()) };
		default:
			return null;
		}
	}

	static void sortByStart(List<Act> rows, final boolean descending) {
		Collections.sort(rows, new Comparator<Act>() {
			public int compare(Act x, Act y) {
				return descending ? Long.compare(y.timeStart, x.timeStart) : Long.compare(x.timeStart, y.timeStart);
			}
		});
	}

	/** One activity row of a list. */
	static JSONObject row(Store s, Act a) throws Exception {
		JSONObject o = o("id", a.id, "type", a.type, "name", a.name, "timeStr",
				Store.CLOCK.format(Instant.ofEpochSecond(a.timeStart)), "maxJoiners", a.maxJoiners, "sumJoiners",
				a.joiners.size(), "fee", a.fee == Math.floor(a.fee) ? (Object) (long) a.fee : (Object) a.fee, "status", a.status,
				"createUser", o("nickname", s.users.get(a.creatorId).nickname));
		if (a.type == 1)
			o.put("groupInfo", o("name", s.groups.get(a.typeId).name));
		return o;
	}

	// ---- create

	private static JSONObject create(Store s, Req r) throws Exception {
		User u = r.need();
		Act a = new Act();
		a.name = r.s("name");
		a.type = r.i("type", 2) == 1 ? 1 : 2;
		a.timeStart = r.l("timeStart");
		a.timeEnd = r.l("timeEnd");
		a.maxJoiners = r.i("maxJoiners", 0);
		if (a.name.isEmpty())
			throw new Fail("请输入活动标题");
		if (a.timeEnd <= a.timeStart)
			throw new Fail("结束时间必须晚于开始时间");
		if (a.maxJoiners <= 0)
			throw new Fail("请输入正确的人数上限");
		if (a.type == 1) {
			Group g = s.groups.get(r.i("typeId", 0));
			if (g == null || g.creatorId != u.id)
				throw new Fail("只能以自己创建的圈子发起活动");
			a.typeId = g.id;
		}
		place(a, r);
		a.fee = Math.max(0, r.d("fee", 0));
		a.picKeys = Store.keys(r.s("picKeys"));
		a.id = s.nextId();
		a.creatorId = u.id;
		s.acts.put(a.id, a);
		return ok("创建成功");
	}

	/** The place and text fields shared by activities and groups. */
	static void place(Located x, Req r) {
		x.description = r.has("description") || x.description == null ? r.s("description") : x.description;
		x.address = r.has("address") || x.address == null ? r.s("address") : x.address;
		x.provinceId = r.i("provinceId", x.provinceId);
		x.cityId = r.i("cityId", x.cityId);
		x.areaId = r.i("areaId", x.areaId);
		x.lat = r.d("addressLat", x.lat);
		x.lng = r.d("addressLng", x.lng);
		List<Integer> ids = Store.ids(r.s("interestIds"));
		if (x.interests == null || !ids.isEmpty())
			x.interests = ids;
	}

	// ---- helpers

	private static Act act(Store s, Req r) {
		Act a = s.acts.get(r.i("activityId", 0));
		if (a == null)
			throw new Fail("活动不存在");
		return a;
	}

	private static List<Act> upcoming(Store s) {
		List<Act> l = new ArrayList<Act>();
		long now = Store.now();
		for (Act a : s.acts.values())
			if (a.timeEnd >= now)
				l.add(a);
		return l;
	}

	/** The activity's comments, newest first. */
	private static List<Comment> comments(Store s, Act a) {
		List<Comment> l = new ArrayList<Comment>();
		for (Comment c : s.comments)
			if (c.activityId == a.id)
				l.add(0, c);
		return l;
	}

	private static JSONObject cmt(Store s, Comment c) throws Exception {
		User u = s.users.get(c.userId);
		return o("id", c.id, "userId", c.userId, "content", c.content, "createTime", Store.minute(c.createTime), "picKeys",
				Store.join(c.picKeys), "user", o("id", u.id, "name", u.nickname, "nickname", u.nickname, "picKey", u.picKey));
	}

	/** The album, newest first: {picKey, nickname of who added it}. */
	private static List<String[]> images(Store s, Act a) {
		List<String[]> l = new ArrayList<String[]>();
		for (Comment c : comments(s, a))
			for (String k : c.picKeys)
				l.add(new String[] { k, s.users.get(c.userId).nickname });
		for (String k : a.picKeys)
			l.add(new String[] { k, s.users.get(a.creatorId).nickname });
		return l;
	}

	private static JSONArray places(List<Place> l, int parentId) throws Exception {
		JSONArray a = new JSONArray();
		for (Place p : l)
			if (p.parentId == parentId)
				a.put(o("id", p.id, "value", p.value, "lat", p.lat, "lng", p.lng));
		return a;
	}

	/** The map screen (activities or groups): count per area, an area's items by distance, search by name. */
	static JSONObject near(Store s, Req r, String op, List<Located> items) throws Exception {
		if (op.equals("count")) {
			int cityId = r.i("cityId", 500100), count = 0;
			JSONArray areas = new JSONArray();
			for (Located x : items)
				if (x.cityId == cityId)
					count++;
			for (Place p : s.areas)
				if (p.parentId == cityId) {
					int n = 0;
					for (Located x : items)
						if (x.areaId == p.id)
							n++;
					areas.put(o("id", p.id, "lng", p.lng, "lat", p.lat, "count", n, "areaCode", p.id));
				}
			return ok().put("count", count).put("areas", areas);
		}
		JSONArray data = new JSONArray();
		if (op.equals("around")) {
			int areaId = r.i("areaId", 0), cityId = r.i("cityId", 500100);
			String kw = r.s("keyword");
			for (Located x : items)
				if ((r.has("areaId") ? x.areaId == areaId : x.cityId == cityId) && x.name.contains(kw))
					data.put(o("id", x.id, "name", x.name));
			return ok().put("data", data);
		}
		final int areaId = r.i("areaId", 0);
		final double lat = r.d("lat", 0), lng = r.d("lng", 0);
		List<Located> in = new ArrayList<Located>();
		for (Located x : items)
			if (x.areaId == areaId)
				in.add(x);
		Collections.sort(in, new Comparator<Located>() {
			public int compare(Located x, Located y) {
				return Double.compare(Store.dist(lat, lng, x.lat, x.lng), Store.dist(lat, lng, y.lat, y.lng));
			}
		});
		for (Located x : in) {
			JSONObject row = o("id", x.id, "name", x.name, "dist", (int) Math.round(Store.dist(lat, lng, x.lat, x.lng)),
					"addressLat", x.lat, "addressLng", x.lng);
			if (x instanceof Act)
				row.put("timeStart", Store.minute(((Act) x).timeStart));
			else
				row.put("createTime", Store.SECOND.format(Instant.ofEpochSecond(((Group) x).createTime)));
			data.put(row);
		}
		return ok().put("data", data);
	}
}
