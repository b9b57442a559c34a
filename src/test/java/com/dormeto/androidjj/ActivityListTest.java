/*
 * Drives the main screen of the app under Robolectric against a running server: each test creates
 * users and activities through the API, logs one user in, and checks what the screen lists, shows
 * or starts. Activity names start with a marker plus the creator's id, so a test's names cannot
 * match rows left by other tests. Expected lists come either from fixed names or from the same
 * list API the app calls, and `until` idles the main looper until the screen's rows match them.
 * The helpers below find the shown page, read its rows, work popups and the drawer, and fake
 * touches, keys and locations.
 */
package com.dormeto.androidjj;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormeto.androidjj.activity.ActivityDetailsActivity;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.activity.NearActivity;
import com.dormeto.androidjj.server.LoactionService;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The main screen's city, activity pages, date / interest / keyword filters, update check and exit. */
@Config(shadows = JobTestBase.DeviceGeocoder.class)
public class ActivityListTest extends JobTestBase {

	@Before
	public void freshProcess() {
		// Reset before each test so no test starts with a date value an earlier test left in this
		// static field.
		AppConfig.datestring = ""; // a static: as a new process has it
	}

	@Test
	public void currentCityFromLocationShowsInTitleAndCanBePickedAgain() throws Exception {
		// u creates every activity and v joins some of them, so v's JOIN page lists only what this
		// test joined.
		User u = newUser(), v = newUser();
		String p = "定位" + u.id;
		join(v, act(u, p + "渝", 500100, at(2, 10), "11"));
		join(v, act(u, p + "蓉", 510100, at(2, 11), "11"));
		ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
		// The network provider must be enabled before the service starts, or it has no provider to
		// ask.
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// no location yet: no city kept, and the service stops listening when destroyed
		Robolectric.buildService(LoactionService.class).create().destroy();
		// With no fix yet, the service stores the failure text as the nav city's name and leaves
		// the chosen city empty.
		assertEquals("无法获取地理信息", AppConfig.jPushfs.getString("navLatLongString", ""));
		assertEquals("", AppConfig.jPushfs.getString("latLongString", ""));
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		// Robolectric hands back this last known location when the next service instance asks for
		// one.
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(29.56, 106.55, 0));
		Robolectric.buildService(LoactionService.class).create().startCommand(0, 1);
		// The service resolves the coordinates to a city asynchronously, so the looper runs until
		// the nav city id is written; the chosen cityId is written as well.
		idleUntil(() -> AppConfig.jPushfs.getInt("navCityId", 0) == 500100);
		assertEquals(500100, AppConfig.jPushfs.getInt("cityId", 0));
		// The latest broadcast carries the resolved city name to the rest of the app.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("android.intent.action.test", sent.get(sent.size() - 1).getAction());
		assertEquals("重庆市", sent.get(sent.size() - 1).getStringExtra("latLongString"));

		MainActivity m = login(v);
		assertEquals("重庆市", title(m));
		// v joined both activities, but only the Chongqing one is listed, because the list follows
		// the current city.
		until(asList(p + "渝"), () -> rows(m));

		// the device moves to Chengdu: the picker's current city follows and picking it switches the city
		lm.simulateLocation(location(30.66, 104.07, 60000));
		// A new fix updates only the nav city; the title keeps the city already chosen until the
		// user picks again.
		idleUntil(() -> AppConfig.jPushfs.getInt("navCityId", 0) == 510100);
		assertEquals("重庆市", title(m));
		m.findViewById(R.id.topBarTitleText).performClick();
		// The picker's current-city row shows the nav city, not the title's city.
		TextView current = (TextView) popup().findViewById(R.id.current_city);
		assertEquals("成都市", current.getText().toString());
		current.performClick();
		assertEquals("成都市", title(m));
		assertEquals(510100, AppConfig.jPushfs.getInt("cityId", 0));
		until(asList(p + "蓉"), () -> rows(m));
		// Switching to another bottom tab must keep the picked city in the title.
		m.findViewById(R.id.tabOrganizationBtn).performClick();
		assertEquals("成都市", title(m));
	}

	@Test
	public void activityTabListsFourPagesByDayAndOpensDetails() throws Exception {
		User u = newUser(), v = newUser();
		String p = "页" + u.id;
		// a and b are three days ahead at 10:00 and 11:00 with interest 21; c is five days ahead
		// with interest 11; d is never joined.
		int a = act(u, p + "甲", 500100, at(3, 10), "21"), b = act(u, p + "乙", 500100, at(3, 11), "21");
		join(v, a);
		join(v, b);
		join(v, act(u, p + "丙", 500100, at(5, 10), "11"));
		act(u, p + "丁", 500100, at(3, 12), "21");
		// v's interests are set to 21, which the INTEREST page filters on.
		api("/api/user/update", "token", v.token, "interestIds", "21");
		MainActivity m = login(v);
		assertEquals(asList("已报名", "我的兴趣", "热门活动", "所有活动"), texts((ViewGroup) ((ViewGroup) m.findViewById(R.id.tabs)).getChildAt(0)));
		until(asList(p + "甲", p + "乙", p + "丙"), () -> rows(m));
		ListView l = page(m);
		// Adapter position 0 is the header, so positions 1 and 2 are the first two rows, 甲 and 乙.
		View first = l.getAdapter().getView(1, null, l), second = l.getAdapter().getView(2, null, l);
		String day = LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("M月d日"));
		// The count reads 1/5 because v is the only joiner and maxJoiners is 5; the price comes
		// from fee 10.
		assertEquals(asList(day, u.nickname, "人数1/5", "￥10/人"), asList(text(first, R.id.activePageDateText),
				text(first, R.id.titleText), text(first, R.id.countText), text(first, R.id.priceText)));
		// day headers: on the first row of each day only
		for (int i = 1; i <= 3; i++) {
			// Row 2 (乙) shares 甲's day, so its header is hidden; row 3 (丙) starts a new day and
			// shows one.
			assertEquals(i != 2, l.getAdapter().getView(i, null, l).findViewById(R.id.Datedate).getVisibility() == View.VISIBLE);
		}
		l.performItemClick(second, 2, 0);
		// The details screen gets the clicked activity's id as its "id" extra.
		assertEquals(b, next(m, ActivityDetailsActivity.class).getIntent().getIntExtra("id", 0));

		// each page asks its own condition (here JOIN 甲乙丙, INTEREST 甲乙丁, HOT 甲乙丙丁, ALL 甲乙丁丙 among the rest)
		String[] conditions = { "JOIN", "INTEREST", "HOT", "ALL" };
		// Page 0 was checked above; each other page is compared to what the server lists for its
		// condition with no city and no date.
		for (int i = 1; i < 4; i++) {
			List<String> expected = server(v, "condition", conditions[i], "cityId", "0", "date", "");
			toPage(m, i);
			until(expected, () -> rows(m));
		}
	}

	@Test
	public void joinedPageLoadsMoreOnItsFooterAndPullRefreshes() throws Exception {
		User u = newUser(), v = newUser();
		String p = "翻" + u.id;
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 12; i++) {
			names.add(p + (char) ('a' + i));
			// Start times are one minute apart from 08:00 three days ahead, so the server orders
			// them a to l.
			join(v, act(u, names.get(i), 500100, at(3, 8) + 60 * i, "11"));
		}
		MainActivity m = login(v);
		// A page loads 10 rows, matching the list API's default pageCount.
		until(names.subList(0, 10), () -> rows(m));
		TextView more = footer(page(m));
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// The load runs on the looper, so its clock is advanced before waiting for the last two
		// rows.
		later(2);
		until(names, () -> rows(m));
		// With all 12 loaded and nothing left, the footer hides.
		assertEquals(View.GONE, footer(page(m)).getVisibility());
		toPage(m, 1); // another tab and back: the first page again
		toPage(m, 0);
		until(names.subList(0, 10), () -> rows(m));

		// Two days ahead, this one sorts before all twelve and pushes the tenth off the first
		// page.
		join(v, act(u, p + "0", 500100, at(2, 8), "11"));
		pull(page(m));
		later(2);
		List<String> refreshed = new ArrayList<String>(asList(p + "0"));
		refreshed.addAll(names.subList(0, 9));
		// A refresh reloads only the first page: the new activity plus the first nine.
		until(refreshed, () -> rows(m));
	}

	@Test
	public void datePopupReloadsThePageWithTheChosenDate() throws Exception {
		User u = newUser(), v = newUser();
		String p = "日" + u.id;
		// Midnight today has passed, but act ends the activity two hours from now, so it still
		// counts as today.
		join(v, act(u, p + "今", 500100, at(0, 0), "11"));
		join(v, act(u, p + "明", 500100, at(1, 10), "11"));
		join(v, act(u, p + "后", 500100, at(3, 10), "11"));
		MainActivity m = login(v);
		until(asList(p + "今", p + "明", p + "后"), () -> rows(m));
		TextView time = (TextView) m.findViewById(R.id.top_button_tim);
		time.performClick();
		assertEquals(asList("全部", "今天", "明天", "本周", "周末", "本月"), texts(popup()));
		// Choosing 今天 sets the button's text and reloads the page with only today's activity.
		click(popup(), "今天");
		assertEquals("今天", time.getText().toString());
		until(asList(p + "今"), () -> rows(m));
		time.performClick();
		click(popup(), "全部");
		until(asList(p + "今", p + "明", p + "后"), () -> rows(m));
	}

	@Test
	public void interestDrawerAndKeywordExcludeEachOtherAndFilterTheList() throws Exception {
		User u = newUser(), v = newUser();
		String k = "键" + u.id + "号";
		// Started 20 days ago, all three are running now (act ends them two hours from now), so
		// the ALL page lists them.
		long ongoing = System.currentTimeMillis() / 1000 - 20 * 86400;
		act(u, k + "跑", 500100, ongoing, "11");
		act(u, k + "球", 500100, ongoing + 60, "12");
		act(u, k + "画", 500100, ongoing + 120, "21");
		MainActivity m = login(v);
		toPage(m, 3);
		m.findViewById(R.id.topBarLeftBtn).performClick();
		// The drawer slides only as frames are drawn; without them its lists are never laid out.
		frames(m);
		ListView categories = (ListView) m.findViewById(R.id.mainSearchFirstCategoryListView);
		idleUntil(() -> categories.getChildCount() > 4);
		assertTrue(categories.isShown());
		assertEquals(asList("运动", "文艺", "休闲", "学习"), items(categories));
		// Position 1 opens the second-level list for 运动, as the next assertion shows.
		categories.performItemClick(categories.getChildAt(1), 1, 0);
		ListView kids = (ListView) m.findViewById(R.id.mainSearchSecondCategoryListView);
		idleUntil(() -> kids.getChildCount() > 5);
		assertEquals(asList("跑步", "篮球", "羽毛球", "游泳", "登山"), items(kids));
		click(kids, "跑步");
		click(kids, "篮球");
		EditText search = (EditText) m.findViewById(R.id.activity_main_seacher);
		search.performClick();
		// With interests chosen, tapping the keyword box is refused with a toast.
		assertEquals("您已经选择了兴趣！", ShadowToast.getTextOfLatestToast());
		closeDrawer(m);
		// The expected rows are the server's INTEREST list for interests 11 and 12, which leaves
		// out 画 (21).
		List<String> expected = server(v, "condition", "INTEREST", "interestIds", "11,12", "cityId", "0", "date", "");
		assertTrue(expected.containsAll(asList(k + "跑", k + "球")) && !expected.contains(k + "画"));
		until(expected, () -> rows(m));

		m.findViewById(R.id.topBarLeftBtn).performClick();
		frames(m);
		// Tapping the chosen interests again clears them, so the keyword box can be used.
		click(kids, "跑步");
		click(kids, "篮球");
		search.performClick();
		search.setText(k);
		click(kids, "跑步");
		// Once a keyword is typed, choosing an interest is refused with a toast.
		assertEquals("请先清空关键字！", ShadowToast.getTextOfLatestToast());
		closeDrawer(m);
		// All three names start with k, so the keyword alone matches all of them.
		until(asList(k + "跑", k + "球", k + "画"), () -> rows(m));
	}

	@Test
	public void cityPickerHotAndSearchPicksSetTitleCityAndReload() throws Exception {
		User u = newUser(), v = newUser();
		String p = "城" + u.id;
		join(v, act(u, p + "渝", 500100, at(2, 10), "11"));
		join(v, act(u, p + "深", 440300, at(2, 11), "11"));
		MainActivity m = login(v);
		until(asList(p + "渝", p + "深"), () -> rows(m));
		m.findViewById(R.id.topBarTitleText).performClick();
		View hot = popup().findViewById(R.id.citylable);
		// The hot-city grid shows the "value" of each city from this API, in the same order.
		JSONArray hotCities = api("/api/activity/hot-city", "token", v.token).getJSONArray("data");
		List<String> hotNames = new ArrayList<String>();
		for (int i = 0; i < hotCities.length(); i++) {
			hotNames.add(hotCities.getJSONObject(i).getString("value"));
		}
		until(hotNames, () -> texts(hot));
		click(hot, "重庆市");
		assertEquals("重庆市", title(m));
		assertEquals(500100, AppConfig.jPushfs.getInt("cityId", 0));
		until(asList(p + "渝"), () -> rows(m));

		m.findViewById(R.id.topBarTitleText).performClick();
		View found = popup().findViewById(R.id.citySearchLayout);
		((EditText) popup().findViewById(R.id.citySearchEdit)).setText("深");
		// Typing 深 narrows the search results to exactly 深圳市; the wait covers the asynchronous
		// search.
		idleUntil(() -> texts(found).equals(asList("深圳市")));
		click(found, "深圳市");
		assertEquals("深圳市", title(m));
		assertEquals(440300, AppConfig.jPushfs.getInt("cityId", 0));
		// A picked city is also stored under the name the location service writes.
		assertEquals("深圳市", AppConfig.jPushfs.getString("latLongString", ""));
		until(asList(p + "深"), () -> rows(m));

		// the pick outlives a tab switch and is what the map button sends
		m.findViewById(R.id.tabOrganizationBtn).performClick();
		assertEquals("深圳市", title(m));
		m.findViewById(R.id.tabActiveBtn).performClick();
		assertEquals("深圳市", title(m));
		m.findViewById(R.id.topBarRightBtn).performClick();
		// The map button starts NearActivity with the chosen city as its "city" extra.
		Intent map = shadowOf(m).getNextStartedActivity();
		assertEquals(NearActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("深圳市", map.getStringExtra("city"));
	}

	@Test
	public void updateCheckAsksDownloadsAndInstallsOnlyWhenOffered() throws Exception {
		MainActivity plain = login(newUser());
		// the check's "no update" reply has been handled (the app logs each reply), so no dialog can still come
		idleUntil(() -> ShadowLog.getLogsForTag("result").stream().anyMatch(l -> l.msg.contains("已是最新版本")));
		assertNull(updateDialog());

		// A second server offers these bytes as an update; swapping both the test's server and the
		// app.server property makes the next login's check reach it.
		byte[] apk = "PK-new-version".getBytes("UTF-8");
		StandInServer shared = server, offering = StandInServer.start(0, apk);
		server = offering;
		System.setProperty("app.server", offering.origin());
		try {
			MainActivity m = login(newUser());
			idleUntil(() -> updateDialog() != null);
			updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent[] install = new Intent[1];
			// A one-element array lets the lambda store the intent it found, since locals captured
			// by a lambda must be effectively final.
			idleUntil(() -> (install[0] = shadowOf(m).getNextStartedActivity()) != null);
			File file = new File(install[0].getData().getPath());
			assertEquals(asList(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "and.apk"),
					asList(install[0].getAction(), install[0].getType(), file.getName()));
			// The install intent points at the downloaded file, which must hold exactly the
			// offered bytes.
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		} finally {
			// Restored even when an assertion fails, so later tests talk to the shared server
			// again.
			server = shared;
			System.setProperty("app.server", shared.origin());
			offering.stop();
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesTheApp() throws Exception {
		MainActivity m = login(newUser());
		back(m);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		// Three seconds pass the two-second window, so the next back shows the toast again instead
		// of exiting.
		later(3);
		back(m);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertFalse(m.isFinishing());
		SecurityManager none = System.getSecurityManager();
		// System.exit would end the test JVM; this manager turns it into an exception while its
		// empty checkPermission allows everything else, including restoring the old manager.
		System.setSecurityManager(new SecurityManager() { // Java 17: lets the test see System.exit
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back(m);
			fail("the second back within 2 s did not exit");
		} catch (SecurityException e) {
			// The app exits with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(none);
		}
		assertTrue(m.isFinishing());
		later(3);
	}

	// ---- helpers

	/** u's activity in cityId starting at start (epoch s), running until 2 h after start or now; returns its id. */
	private static int act(User u, String name, int cityId, long start, String interestIds) throws Exception {
		// The end is two hours after the later of start and now: at(3, 10) ends at 12:00 that day,
		// while a start 20 days ago ends two hours from now.
		long end = Math.max(start, System.currentTimeMillis() / 1000) + 7200;
		// provinceId keeps the city id's leading digits: 500100 / 10000 * 10000 = 500000.
		api("/api/activity/create", "token", u.token, "name", name, "description", name, "type", "2", "provinceId",
				"" + cityId / 10000 * 10000, "cityId", "" + cityId, "address", "路口", "timeStart", "" + start, "timeEnd", "" + end,
				"fee", "10", "maxJoiners", "5", "interestIds", interestIds, "refundType", "1", "picKeys", "");
		// Creation returns no id here, so the id is found by name among u's created activities,
		// all on one page of 1000.
		for (JSONObject a : list(u, "condition", "CREATE", "pageCount", "1000")) {
			if (a.getString("name").equals(name)) {
				return a.getInt("id");
			}
		}
		throw new AssertionError(name);
	}

	/** Epoch seconds of hour:00 on this machine, days from today. */
	private static long at(int days, int hour) {
		// at(0, 0) is midnight today in the JVM's time zone; at(3, 10) is 10:00 three days ahead.
		return LocalDate.now().plusDays(days).atTime(hour, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/** The activities the server lists for v with these parameters (first page of 10 unless given). */
	private static List<JSONObject> list(User v, String... kv) throws Exception {
		// The caller's pairs are appended after these defaults.
		List<String> args = new ArrayList<String>(asList("token", v.token, "start", "0", "pageCount", "10"));
		args.addAll(asList(kv));
		// The data is a list of day groups, each with its own activities; they are flattened in
		// the server's order.
		JSONArray days = api("/api/activity/list", args.toArray(new String[0])).getJSONArray("data");
		List<JSONObject> acts = new ArrayList<JSONObject>();
		for (int i = 0; i < days.length(); i++) {
			for (int j = 0; j < days.getJSONObject(i).getJSONArray("activities").length(); j++) {
				acts.add(days.getJSONObject(i).getJSONArray("activities").getJSONObject(j));
			}
		}
		return acts;
	}

	private static List<String> server(User v, String... kv) throws Exception {
		// optString gives "" for an activity without a name, so it still takes a place in the
		// list.
		return list(v, kv).stream().map(a -> a.optString("name")).collect(Collectors.toList());
	}

	/** The list of the activity page on show. */
	private static ListView page(MainActivity m) {
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
		// Pager fragments are found by the "android:switcher:<pager id>:<position>" tag that
		// FragmentPagerAdapter gives them.
		return (ListView) m.getSupportFragmentManager().findFragmentById(R.id.main_fragment).getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView()
				.findViewById(R.id.activePageListView);
	}

	/** The activity names the page on show lists, as its rows draw them. */
	private static List<String> rows(MainActivity m) {
		ListView l = page(m);
		ListAdapter a = l.getAdapter();
		List<String> names = new ArrayList<String>();
		// Position 0 and the last position (the footer) are skipped; with no adapter yet the list
		// is empty, so `until` keeps waiting. Names are read from the R.id.addressText view of
		// each row.
		for (int i = 1; a != null && i < a.getCount() - 1; i++) {
			names.add(text(a.getView(i, null, l), R.id.addressText));
		}
		return names;
	}

	/** Taps the tab of page i and waits until the page has loaded its list. */
	private static void toPage(MainActivity m, int i) {
		((ViewGroup) ((ViewGroup) m.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i).performClick();
		// The tab change alone is not enough: the page must also have set its adapter before rows
		// can be read.
		idleUntil(() -> ((ViewPager) m.findViewById(R.id.pager)).getCurrentItem() == i && page(m).getAdapter() != null);
	}

	/** The list's "加载更多" footer. */
	private static TextView footer(ListView l) {
		// The footer is the adapter's last position, and its first child is the text the user
		// taps.
		return (TextView) ((ViewGroup) l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l)).getChildAt(0);
	}

	/** Drags the list down by 450 px and lets go. */
	private static void pull(ListView l) {
		long t = SystemClock.uptimeMillis();
		// Down at y 10, nine moves in 50 px steps to y 460, then up there: a 450 px pull spread
		// over 500 ms of event time.
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 60; y <= 460; y += 50) {
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 460, 0));
	}

	private static void closeDrawer(MainActivity m) {
		((android.support.v4.widget.DrawerLayout) m.findViewById(R.id.drawer_layout)).closeDrawers();
		// Frames let the drawer finish closing, which the tests rely on before the list reloads
		// with the new filter.
		frames(m);
	}

	/** Renders a second of frames, as the display does while the drawer slides. */
	private static void frames(MainActivity m) {
		View decor = m.getWindow().getDecorView();
		// Drawing into a bitmap the size of the window; 20 steps of 50 ms make the second.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			decor.draw(canvas);
		}
	}

	private static void back(MainActivity m) {
		// Both the down and the up event are sent, as a real key press sends them.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static Location location(double lat, double lng, long later) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// later is in ms; e.g. 60000 puts the fix 60 s ahead on both clocks (× 1,000,000 for ns),
		// so the manager takes it as newer.
		l.setTime(System.currentTimeMillis() + later);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + later * 1000000);
		return l;
	}

	private static AlertDialog updateDialog() {
		// Finds the showing update dialog by its message; null when there is none.
		return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
				&& "是否更新最新版本？".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).findFirst().orElse(null);
	}

	private View popup() {
		// The popup is shown from a posted task, so the looper runs first.
		ShadowLooper.idleMainLooper();
		PopupWindow w = shadowOf(app).getLatestPopupWindow();
		assertTrue(w.isShowing());
		return w.getContentView();
	}

	private static String title(MainActivity m) {
		return text(m.findViewById(R.id.topBar), R.id.topBarTitleText);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Texts of the TextViews under root, in order. */
	private static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		// A hidden view adds nothing, and its children are not visited.
		if (root.getVisibility() != View.VISIBLE) {
			return out;
		}
		// A TextView with text counts once; an empty one that is not a ViewGroup adds nothing.
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
			out.add(((TextView) root).getText().toString());
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return out;
	}

	/** Texts of the rows a list shows, without its header and footer. */
	private static List<String> items(ListView l) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < l.getChildCount(); i++) {
			// Child i shows adapter position first-visible + i; header and footer positions are
			// left out.
			int position = l.getFirstVisiblePosition() + i;
			if (position >= l.getHeaderViewsCount() && position < l.getCount() - l.getFooterViewsCount()) {
				out.addAll(texts(l.getChildAt(i)));
			}
		}
		return out;
	}

	private static void click(View root, String text) {
		// On failure the message lists every text found under root.
		assertTrue(text + " in " + texts(root), clickIn(root, text));
		ShadowLooper.idleMainLooper();
	}

	private static boolean clickIn(View v, String text) {
		// Depth-first: the first view whose text matches exactly is clicked.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (clickIn(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Lets the main looper's clock run on by s seconds. */
	private static void later(int s) {
		// Advancing the clock also runs every task that falls due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	/** Idles the main looper until actual gives expected (15 s at most), then compares. */
	private static void until(Object expected, Supplier<Object> actual) {
		// The comparison runs in finally, so a timeout still fails with expected versus actual
		// rows instead of only the wait's error.
		try {
			idleUntil(() -> expected.equals(actual.get()));
		} finally {
			assertEquals(expected, actual.get());
		}
	}
}
