package standin;

import static standin.StandInServer.ok;
import static standin.Store.o;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Fail;
import standin.StandInServer.Req;
import standin.Store.Group;
import standin.Store.Located;
import standin.Store.User;

/** /api/group/*: interest groups (circles), their members, and the map screen's group counts. */
class GroupApi {

	static JSONObject handle(Store s, String op, Req r) throws Exception {
		switch (op) {
		case "list":
			return list(s, r);
		case "create":
		case "update": {
			User u = r.need();
			Group g;
			if (op.equals("create")) {
				g = new Group();
			} else {
				g = group(s, r);
				if (g.creatorId != u.id)
					throw new Fail("只有圈子的创建者可以修改");
			}
			String name = r.s("name"), picKey = r.s("picKey").equals("null") ? "" : r.s("picKey");
			if (name.isEmpty())
				throw new Fail("请输入圈子名称");
			if (picKey.isEmpty() && g.picKey == null)
				throw new Fail("请上传圈子封面");
			g.name = name;
			if (!picKey.isEmpty())
				g.picKey = picKey;
			ActivityApi.place(g, r);
			if (op.equals("update"))
				return ok("修改成功");
			g.id = s.nextId();
			g.creatorId = u.id;
			g.createTime = Store.now();
			s.groups.put(g.id, g);
			return ok("创建成功");
		}
		case "detail": {
			Group g = group(s, r);
			JSONObject d = o("id", g.id, "name", g.name, "picKey", g.picKey, "description", g.description, "createTime",
					Store.SECOND.format(Instant.ofEpochSecond(g.createTime)), "joined",
					r.user != null && g.members.containsKey(r.user.id) ? 1 : 0, "provinceId", g.provinceId, "cityId", g.cityId,
					"areaId", g.areaId, "address", g.address, "addressLat", g.lat, "addressLng", g.lng, "creater",
					Store.userBrief(s.users.get(g.creatorId)));
			JSONArray members = new JSONArray();
			List<Integer> ids = new ArrayList<Integer>(g.members.keySet());
			for (Integer id : ids.subList(0, Math.min(ids.size(), Math.max(0, r.i("pageCount", 5)))))
				members.put(o("userInfo", o("id", id, "picKey", s.users.get(id).picKey)));
			return ok().put("memberPage", o("count", g.members.size() + 1)).put("detail", d).put("members", members);
		}
		case "members": {
			JSONArray members = new JSONArray();
			for (Integer id : r.page(new ArrayList<Integer>(group(s, r).members.keySet()), 10))
				members.put(o("userInfo", Store.userBrief(s.users.get(id))));
			return ok().put("members", members);
		}
		case "join": {
			User u = r.need();
			Group g = group(s, r);
			if (g.creatorId == u.id || g.members.containsKey(u.id))
				throw new Fail("你已在该圈子中");
			g.members.put(u.id, Store.now());
			s.message(g.creatorId, 2, g.id, "<b>" + Store.html(u.nickname) + "</b> 加入了圈子「" + Store.html(g.name) + "」");
			return ok();
		}
		case "exit": {
			User u = r.need();
			Group g = group(s, r);
			if (g.creatorId == u.id)
				throw new Fail("创建者不能退出圈子");
			if (g.members.remove(u.id) == null)
				throw new Fail("你不在该圈子中");
			return ok();
		}
		case "count":
		case "area-groups":
		case "around":
			return ActivityApi.near(s, r, op, new ArrayList<Located>(s.groups.values()));
		default:
			return null;
		}
	}

	private static Group group(Store s, Req r) {
		Group g = s.groups.get(r.i("groupId", 0));
		if (g == null)
			throw new Fail("圈子不存在");
		return g;
	}

	/** MINE (created or joined, any city), ALL (nearest first, else newest), HOT (most members), INTEREST (ids or keyword). */
	private static JSONObject list(Store s, Req r) throws Exception {
		final User u = r.user;
		String cond = r.s("condition").toUpperCase(), kw = r.s("keyword");
		List<Integer> ids = Store.ids(r.s("interestIds"));
		int cityId = r.i("cityId", 0);
		final double lat = r.d("lat", Double.NaN), lng = r.d("lng", Double.NaN);
		List<Group> rows = new ArrayList<Group>();
		for (Group g : s.groups.values()) {
			boolean inCity = cityId == 0 || g.cityId == cityId;
			switch (cond) {
			case "MINE":
				if (u != null && (g.creatorId == u.id || g.members.containsKey(u.id)))
					rows.add(g);
				break;
			case "INTEREST":
				if (inCity && (!ids.isEmpty() ? Store.shares(g.interests, ids)
						: !kw.isEmpty() && (g.name.contains(kw) || g.description.contains(kw))))
					rows.add(g);
				break;
			default:
				if (inCity)
					rows.add(g);
			}
		}
		final boolean hot = cond.equals("HOT"), near = cond.equals("ALL") && !Double.isNaN(lat) && !Double.isNaN(lng);
		Collections.sort(rows, new Comparator<Group>() {
			public int compare(Group x, Group y) {
				if (hot && x.members.size() != y.members.size())
					return y.members.size() - x.members.size();
				if (near)
					return Double.compare(Store.dist(lat, lng, x.lat, x.lng), Store.dist(lat, lng, y.lat, y.lng));
				return y.id - x.id;
			}
		});
		JSONArray data = new JSONArray();
		for (Group g : r.page(rows, 10))
			data.put(o("id", g.id, "name", g.name, "picKey", g.picKey, "address", g.address, "sumJoiners", g.members.size() + 1));
		return ok().put("data", data);
	}
}
