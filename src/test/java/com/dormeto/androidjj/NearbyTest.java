/*
 * Robolectric tests cover the nearby map for activities and for groups in 重庆市. They check the
 * city-level count and per-area markers, an area's list and numbered markers, and keyword search
 * in the city or in a tapped area. `openMap` reaches the map through the home screen's city popup.
 * Each test then compares what the map and lists show with the same endpoints called directly
 * through `api`. Marker taps are made by calling the map's own click listener through reflection.
 * `moveCamera` zooms out where markers need to be on screen.
 */
package com.dormeto.androidjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.dormeto.androidjj.activity.ActivityDetailsActivity;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.activity.NearActivity;
import com.dormeto.androidjj.activity.OrganizationDetailActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The nearby map (NearActivity) for activities and groups, city level, area level and search. */
public class NearbyTest extends JobTestBase {

	@Test
	public void cityOverviewCountsAndMarksEachAreaAndCentresOnTheCity() throws Exception {
		// One activity comes from `createActivity` and one is placed in area 500106 by
		// `activityIn`, so at least two areas have a count.
		User u = newUser();
		createActivity(u, "城览甲" + u.id, 5, 10, "0");
		activityIn(u, "城览乙" + u.id, "500106", "29.5412", "106.4542");
		NearActivity near = openMap(u, false);
		assertEquals("全部活动", text(near, R.id.top_content));
		JSONObject count = api("/api/activity/count", "token", u.token, "cityId", "500100");
		assertEquals("该区域内活动共有" + count.getInt("count") + "个", text(near, R.id.count));
		// Area markers carry the area id as snippet and the count as title. Both sides are sorted
		// because the marker order is not fixed.
		List<String> expected = new ArrayList<String>(), shown = new ArrayList<String>();
		JSONArray areas = count.getJSONArray("areas");
		for (int i = 0; i < areas.length(); i++) {
			JSONObject a = areas.getJSONObject(i);
			if (a.getInt("count") > 0) {
				expected.add(a.getInt("id") + ":" + a.getInt("count"));
			}
		}
		for (Marker m : map(near).getMapScreenMarkers()) {
			shown.add(m.getSnippet() + ":" + m.getTitle());
		}
		Collections.sort(expected);
		Collections.sort(shown);
		assertTrue(expected.toString(), expected.size() >= 2);
		assertEquals(expected, shown);

		// The map is centred on the city by AMap geocoding of the city name; hand its answer back as the map would.
		assertEquals("重庆市", near.getIntent().getStringExtra("city"));
		GeocodeAddress city = new GeocodeAddress();
		city.setLatLonPoint(new LatLonPoint(29.5332, 106.5050));
		List<GeocodeAddress> found = new ArrayList<GeocodeAddress>();
		found.add(city);
		// The geocoding answer is handed straight to the callback, with the city's coordinates and
		// the success code.
		near.onGeocodeSearched(new GeocodeResult(new GeocodeQuery("重庆市", "重庆"), found), AMapException.CODE_AMAP_SUCCESS);
		LatLng target = map(near).getCameraPosition().target;
		// A tolerance of 1e-4 degrees allows for rounding in the camera's position.
		assertEquals(29.5332, target.latitude, 1e-4);
		assertEquals(106.5050, target.longitude, 1e-4);
	}

	@Test
	public void areaMarkerListsItsActivitiesAndBackReturnsToTheCity() throws Exception {
		User u = newUser();
		int first = createActivity(u, "区域甲" + u.id, 5, 10, "0");
		int second = createActivity(u, "区域乙" + u.id, 6, 10, "0");
		NearActivity near = openMap(u, false);
		// The marker's position is reused as the lng/lat of the direct query, so the distances the
		// server returns match those shown in the rows.
		Marker area = marker(near, "500103", true);
		LatLng at = area.getPosition();
		tap(near, area);
		ListView rows = near.findViewById(R.id.poplistview);
		idleUntil(() -> rows.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, near.findViewById(R.id.count).getVisibility());
		// Tapping an area zooms the camera to level 15 and hides the city count.
		assertEquals(15f, map(near).getCameraPosition().zoom, 0.01);
		JSONArray data = api("/api/activity/area-activity", "token", u.token, "lng", "" + at.longitude,
				"lat", "" + at.latitude, "areaId", "500103").getJSONArray("data");
		assertEquals(data.length(), rows.getAdapter().getCount());
		List<String> ids = new ArrayList<String>(), numbered = new ArrayList<String>();
		int mine = -1;
		for (int i = 0; i < data.length(); i++) {
			JSONObject d = data.getJSONObject(i);
			ids.add("" + d.getInt("id"));
			View row = rows.getAdapter().getView(i, null, rows);
			assertEquals(d.getString("name"), text(row, R.id.name));
			// Rows are numbered from 1. Distance is shown as `距离<dist>米`, with `dist` as an
			// integer.
			assertEquals("" + (i + 1), text(row, R.id.pos));
			assertEquals("距离" + d.getInt("dist") + "米", text(row, R.id.juli));
			assertEquals(d.getString("timeStart"), text(row, R.id.time));
			if (d.getInt("id") == first) {
				mine = i;
			}
		}
		map(near).moveCamera(CameraUpdateFactory.zoomTo(8)); // the user zooms out to see the whole area
		for (Marker m : map(near).getMapScreenMarkers()) {
			// At area level, each numbered marker's title is the activity id, which the list of
			// ids below is compared with.
			numbered.add(m.getTitle());
		}
		Collections.sort(ids);
		Collections.sort(numbered);
		assertEquals(ids, numbered);

		// The item id is not used, so 0 is passed.
		rows.performItemClick(rows.getAdapter().getView(mine, null, rows), mine, 0);
		opens(near, ActivityDetailsActivity.class, R.id.activity_content, "区域甲" + u.id);
		tap(near, marker(near, "" + second, false));
		opens(near, ActivityDetailsActivity.class, R.id.activity_content, "区域乙" + u.id);

		near.findViewById(R.id.top_back).performClick();
		map(near).moveCamera(CameraUpdateFactory.zoomTo(10)); // back keeps zoom 15: the user zooms out to see the areas
		idleUntil(() -> find(near, "500103", true) != null);
		// Back at city level, the numbered markers are gone.
		assertEquals(null, find(near, "" + second, false));
		assertEquals(View.GONE, rows.getVisibility());
		tap(near, marker(near, "500103", true)); // the back key also returns to the city
		idleUntil(() -> rows.getVisibility() == View.VISIBLE);
		// At area level, the back key returns to the city instead of finishing the screen.
		near.onBackPressed();
		assertFalse(near.isFinishing());
		map(near).moveCamera(CameraUpdateFactory.zoomTo(10));
		idleUntil(() -> rows.getVisibility() == View.GONE && find(near, "500103", true) != null);
		// At city level, the top bar's back finishes the screen.
		near.findViewById(R.id.top_back).performClick();
		assertTrue(near.isFinishing());
	}

	@Test
	public void searchFindsByKeywordInTheCityOrTheTappedArea() throws Exception {
		User u = newUser();
		String kw = "搜寻" + u.id;
		createActivity(u, kw + "甲", 5, 10, "0");
		activityIn(u, kw + "乙", "500106", "29.5412", "106.4542");
		NearActivity near = openMap(u, false);
		ListView results = near.findViewById(R.id.listview);
		search(near, kw);
		// A search shows the results panel and hides the count. Closing the panel reverses both.
		idleUntil(() -> near.findViewById(R.id.searchlayout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, near.findViewById(R.id.count).getVisibility());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			names.add(text(results.getAdapter().getView(i, null, results), R.id.nameVi));
		}
		Collections.sort(names);
		// A city-wide search finds both activities, from areas 500103 and 500106.
		assertEquals("[" + kw + "乙, " + kw + "甲]", names.toString());
		near.findViewById(R.id.clos).performClick();
		assertEquals(View.GONE, near.findViewById(R.id.searchlayout).getVisibility());
		assertEquals(View.VISIBLE, near.findViewById(R.id.count).getVisibility());

		tap(near, marker(near, "500103", true));
		idleUntil(() -> near.findViewById(R.id.poplistview).getVisibility() == View.VISIBLE);
		search(near, kw);
		// After an area is tapped, search is limited to that area, so only 甲 is found and 乙 in
		// 500106 is not.
		idleUntil(() -> results.getAdapter().getCount() == 1);
		View only = results.getAdapter().getView(0, null, results).findViewById(R.id.nameVi);
		assertEquals(kw + "甲", ((TextView) only).getText().toString());
		// Tapping the result's name opens the activity's details.
		only.performClick();
		opens(near, ActivityDetailsActivity.class, R.id.activity_content, kw + "甲");
	}

	@Test
	public void groupsMapOpensTheGroupFromRowSearchAndNumberedMarker() throws Exception {
		User u = newUser();
		String name = "近圈" + u.id;
		int group = createGroup(u, name);
		NearActivity near = openMap(u, true);
		assertEquals("全部圈子", text(near, R.id.top_content));
		int count = api("/api/group/count", "token", u.token, "cityId", "500100").getInt("count");
		assertEquals("该区域内圈子共有" + count + "个", text(near, R.id.count));

		ListView results = near.findViewById(R.id.listview);
		search(near, name);
		// The results adapter is only set once the search has answered.
		idleUntil(() -> results.getAdapter() != null);
		results.getAdapter().getView(0, null, results).findViewById(R.id.nameVi).performClick();
		opens(near, OrganizationDetailActivity.class, R.id.top_content, name);

		Marker area = marker(near, "500103", true);
		LatLng at = area.getPosition();
		tap(near, area);
		ListView rows = near.findViewById(R.id.poplistview);
		idleUntil(() -> rows.getVisibility() == View.VISIBLE);
		JSONArray data = api("/api/group/area-groups", "token", u.token, "lng", "" + at.longitude,
				"lat", "" + at.latitude, "areaId", "500103").getJSONArray("data");
		int mine = -1;
		for (int i = 0; i < data.length(); i++) {
			if (data.getJSONObject(i).getInt("id") == group) {
				mine = i;
			}
		}
		View row = rows.getAdapter().getView(mine, null, rows);
		assertEquals(name, text(row, R.id.name));
		// Group rows show the group's `createTime` where activity rows show the start time.
		assertEquals(data.getJSONObject(mine).getString("createTime"), text(row, R.id.time));
		rows.performItemClick(row, mine, 0);
		opens(near, OrganizationDetailActivity.class, R.id.top_content, name);
		// Zooming out brings the group's numbered marker, titled with its id, onto the screen.
		map(near).moveCamera(CameraUpdateFactory.zoomTo(8));
		tap(near, marker(near, "" + group, false));
		opens(near, OrganizationDetailActivity.class, R.id.top_content, name);
	}

	/** Logs in, taps the map button once with no city (refused), picks 重庆市 from the title's hot cities, taps it again. */
	private NearActivity openMap(User u, boolean groups) {
		MainActivity main = login(u);
		if (groups) {
			main.findViewById(R.id.tabOrganizationBtn).performClick();
		}
		main.findViewById(R.id.topBarRightBtn).performClick();
		// Without a chosen city, the map button only toasts 获取城市失败.
		assertEquals("获取城市失败", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.topBarTitleText).performClick();
		ViewGroup cities = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.citylable);
		idleUntil(() -> cities.getChildCount() > 0);
		for (int i = 0; i < cities.getChildCount(); i++) {
			TextView city = cities.getChildAt(i).findViewById(R.id.cityname);
			// Every entry named 重庆市 is clicked; the loop does not stop at the first.
			if (city.getText().toString().equals("重庆市")) {
				city.performClick();
			}
		}
		main.findViewById(R.id.topBarRightBtn).performClick();
		NearActivity near = next(main, NearActivity.class);
		// The map is ready once the count text is set and at least one marker is on screen.
		idleUntil(() -> text(near, R.id.count).length() > 0 && map(near).getMapScreenMarkers().size() > 0);
		return near;
	}

	private static AMap map(Activity near) {
		return ((MapView) near.findViewById(R.id.map)).getMap();
	}

	/** The marker whose snippet (area markers) or title (numbered markers) is key. */
	private static Marker find(Activity near, String key, boolean bySnippet) {
		// Only markers currently on screen are searched.
		for (Marker m : map(near).getMapScreenMarkers()) {
			if (key.equals(bySnippet ? m.getSnippet() : m.getTitle())) {
				return m;
			}
		}
		return null;
	}

	private static Marker marker(Activity near, String key, boolean bySnippet) {
		Marker m = find(near, key, bySnippet);
		assertNotNull("no marker " + key, m);
		return m;
	}

	/** Calls the OnMarkerClickListener the activity set on the map, as a tap on the marker does. */
	private static void tap(Activity near, Marker m) throws Exception {
		AMap aMap = map(near);
		Object impl = null;
		// The implementation field is recognised by its type name `IAMap`.
		for (Field f : AMap.class.getDeclaredFields()) {
			if (f.getType().getName().equals("com.amap.api.interfaces.IAMap")) {
				f.setAccessible(true);
				impl = f.get(aMap);
			}
		}
		// The listener field may be declared in a superclass, so the class hierarchy is walked
		// upward.
		for (Class<?> c = impl.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == AMap.OnMarkerClickListener.class) {
					f.setAccessible(true);
					((AMap.OnMarkerClickListener) f.get(impl)).onMarkerClick(m);
					return;
				}
			}
		}
		throw new AssertionError("no marker listener");
	}

	private static void search(Activity near, String keyword) {
		EditText box = near.findViewById(R.id.see_nearby_activities);
		box.setText(keyword);
		// Sending the IME search action has the same effect as the keyboard's search key.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** near started cls, which then shows name in view id once its detail has loaded. */
	private void opens(Activity near, Class<? extends Activity> cls, int id, String name) {
		Activity detail = next(near, cls);
		// The detail screen loads asynchronously, so the wait ends when the given view shows the
		// name.
		idleUntil(() -> name.equals(text(detail, id)));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** u's personal activity in another area of Chongqing, starting in 5 hours. */
	private static void activityIn(User u, String name, String areaId, String lat, String lng) throws Exception {
		// Times are in seconds since the epoch. The activity starts 5 hours from now and ends 7200
		// s (2 hours) after its start.
		long start = System.currentTimeMillis() / 1000 + 5 * 3600L;
		JSONObject r = api("/api/activity/create", "token", u.token, "name", name, "description", name, "type", "2",
				"provinceId", "500000", "cityId", "500100", "areaId", areaId, "address", "三峡广场", "addressLat", lat,
				"addressLng", lng, "timeStart", "" + start, "timeEnd", "" + (start + 7200), "fee", "0", "maxJoiners", "10",
				"interestIds", "11", "refundType", "1", "picKeys", "");
		// The whole response is the failure message, so a refusal shows the server's reason.
		assertEquals(r.toString(), "success", r.getString("status"));
	}
}
