/*
 * Drives the main screen's launch tab end to end under Robolectric: a fresh user logs in, fills
 * the activity or group form through the child screens main starts for a result, submits it, and
 * the test then reads back over the API what the server stored. No child screen is started by the
 * framework; open() builds each one from the intent main asked for, the test drives it, and back()
 * hands its result code and intent to main, so in every test an open is followed by its back.
 * Toasts, dialogs and popups are read as the latest one shown, so each check must follow the click
 * that caused it.
 */
package com.dormeto.androidjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dormeto.androidjj.activity.ChooseInterestActivity;
import com.dormeto.androidjj.activity.CitySelectActivity;
import com.dormeto.androidjj.activity.DefaultEditActivity;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.activity.MapAcitivty;
import com.dormeto.androidjj.model.CityParams;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends JobTestBase {

	@Test
	public void pickPlaceWalksRegionsThenMapPoint() throws Exception {
		MainActivity main = launchTab(newUser());
		// region() taps the three levels by id, after which the city screen has finished with
		// result code 10004 and the chosen ids and district name in its result intent.
		CitySelectActivity city = region(main, R.id.activeMapBtn);
		Intent r = shadowOf(city).getResultIntent();
		assertEquals(10004, shadowOf(city).getResultCode());
		assertEquals("500000 500100 500103 渝中区", r.getIntExtra("provinceId", 0) + " " + r.getIntExtra("cityId", 0) + " "
				+ r.getIntExtra("areaId", 0) + " " + r.getStringExtra("address"));
		// The region result has to reach main before the map opens, since the map is then started
		// with the coordinates checked next, not with the point tapped later.
		back(main, city);
		MapAcitivty map = open(main, MapAcitivty.class);
		assertEquals(29.556742, map.getIntent().getDoubleExtra("lat", 0), 1e-6);
		assertEquals(106.56288, map.getIntent().getDoubleExtra("lng", 0), 1e-6);
		// A tap whose address names 沙坪坝区 rather than the chosen 渝中区 is refused with a toast, and
		// no address dialog is shown for it.
		tapMap(map, 29.6, 106.4, "重庆市沙坪坝区小龙坎");
		assertEquals("活动不在所选市区,请重新选择！", ShadowToast.getTextOfLatestToast());
		// A tap inside the chosen district opens the confirmation dialog, which carries the
		// formatted address given in the reverse-geocoding answer.
		tapMap(map, 29.5567, 106.5773, "重庆市渝中区解放碑");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("地址选取", ((TextView) dialog.findViewById(R.id.widget_dialog_title)).getText().toString());
		assertEquals("重庆市渝中区解放碑", ((TextView) dialog.findViewById(R.id.widget_dialog_message)).getText().toString());
		dialog.findViewById(R.id.positiveButton).performClick();
		assertEquals(10002, shadowOf(map).getResultCode());
		back(main, map);
		// main only shows the address after back() has delivered the map's result and idled the
		// looper.
		assertEquals("重庆市渝中区解放碑", text(main, R.id.activeMapAddressTxt));
	}

	@Test
	public void createActivityFromLaunchTab() throws Exception {
		User u = newUser();
		String group = "圈" + u.nickname;
		// The group is made over the API before login, so it is the user's only group and is
		// expected at row 0 of the popup.
		createGroup(u, group);
		MainActivity main = launchTab(u);
		String name = "活动" + u.nickname;
		ListView pop = groupPopup(main);
		assertEquals(group, ((TextView) pop.getAdapter().getView(0, null, pop).findViewById(R.id.listitem)).getText().toString());
		pop.performItemClick(null, 0, 0);
		assertEquals(group, text(main, R.id.xiehui));
		edit(main, R.id.activeTitleEdit, name);
		// The refund row stays hidden until a price is typed; entering 15 makes it visible.
		edit(main, R.id.number_people, "20");
		assertEquals(View.GONE, main.findViewById(R.id.activityRefundTypeLayout).getVisibility());
		edit(main, R.id.number_price, "15");
		assertEquals(View.VISIBLE, main.findViewById(R.id.activityRefundTypeLayout).getVisibility());
		main.findViewById(R.id.activityRefundTypeLayout).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.refundTypeLayout).getVisibility());
		main.findViewById(R.id.canNotRefund).performClick();
		main.findViewById(R.id.refundSettingBtn).performClick();
		assertEquals("不可退款", text(main, R.id.refundTypeTxt));
		main.findViewById(R.id.intersetLayout).performClick();
		// Three names are ticked, but the third is refused by the two-interest limit (the toast is
		// checked in chooseInterests), so only 摄影,音乐 remain.
		chooseInterests(main, "摄影", "音乐", "电影");
		assertEquals("摄影,音乐", text(main, R.id.interestTxt));
		describe(main, R.id.activityInfoLayout, "周末一起出去拍照");
		pickPlace(main, R.id.activeMapBtn);
		// A day two days ahead keeps both times in the future, so created() finds the activity
		// among upcoming ones (happened=0).
		String day = LocalDate.now().plusDays(2).toString();
		when(main, R.id.activity_begintime, day, 9, 30);
		when(main, R.id.activity_endtime, day, 11, 0);
		assertEquals(day + " 09:30", text(main, R.id.startTimeTxt));
		assertEquals(day + " 11:00", text(main, R.id.endTimeText));
		GridView grid = main.findViewById(R.id.launchgridview);
		// Each addPhoto taps the last cell, the add cell; after two pictures the adapter holds
		// them plus that cell, hence 3.
		addPhoto(main, grid, 8);
		addPhoto(main, grid, 12);
		assertEquals(3, grid.getAdapter().getCount());
		// Deleting clicks a child view, so the grid must have laid out all three cells first.
		idleUntil(() -> grid.getChildCount() == 3);
		grid.getChildAt(0).findViewById(R.id.shanchu).performClick();
		// Confirming removes the 8-pixel picture at position 0, which is why the stored image is
		// later expected to be 12 pixels wide.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(2, grid.getAdapter().getCount());
		main.findViewById(R.id.createActiveBtn).performClick();
		// The toast arrives with the server's reply, and by then the form has been cleared: every
		// field is empty and the grid is back to just its add cell.
		idleUntil(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
		for (int id : new int[] { R.id.activeTitleEdit, R.id.interestTxt, R.id.originInfoText, R.id.activeMapAddressTxt,
				R.id.startTimeTxt, R.id.endTimeText, R.id.number_people, R.id.number_price, R.id.refundTypeTxt }) {
			assertEquals("", text(main, id));
		}
		assertEquals(1, grid.getAdapter().getCount());
		String id = created(u, name).getString("id");
		JSONObject d = api("/api/activity/detail", "token", u.token, "activityId", id).getJSONObject("detail");
		// The fields are joined with | so a single assertion shows every mismatch at once.
		assertEquals(group + "|15|20|周末一起出去拍照|重庆市渝中区解放碑|29.5567|" + day + " 09:30|" + day + " 11:00",
				d.getJSONObject("groupInfo").getString("name") + "|" + d.getInt("fee") + "|" + d.getInt("maxJoiners") + "|"
						+ d.getString("description") + "|" + d.getString("address") + "|" + d.getDouble("addressLat") + "|"
						+ d.getString("timeStart") + "|" + d.getString("timeEnd"));
		JSONArray images = api("/api/activity/images", "token", u.token, "activityId", id).getJSONArray("images");
		assertEquals(1, images.length());
		assertEquals(12, picWidth(images.getJSONObject(0).getString("url")));
		// The activity must be listed under interest 22 and not under 23.
		assertTrue(listed(u, name, "22") && !listed(u, name, "23"));
		// The my tab and its centre button are built after the click, so each lookup waits on the
		// looper.
		main.findViewById(R.id.tabMyBtn).performClick();
		idleUntil(() -> main.findViewById(R.id.my_tab_centre) != null);
		main.findViewById(R.id.my_tab_centre).performClick();
		idleUntil(() -> views(main.getWindow().getDecorView(), name).size() > 0);
	}

	@Test
	public void activityFormChecksAndASecondActivityStartsClean() throws Exception {
		User u = newUser();
		createGroup(u, "圈" + u.nickname);
		MainActivity main = launchTab(u);
		String name = "检查" + u.nickname, day = LocalDate.now().plusDays(3).toString();
		// Each refused() click adds one more field, so the toast expected at each step follows the
		// order of the form's checks; filling fields in another order would change which toast
		// appears.
		refused(main, R.id.createActiveBtn, "活动名称不能为空！");
		edit(main, R.id.activeTitleEdit, name);
		refused(main, R.id.createActiveBtn, "请关联兴趣！");
		main.findViewById(R.id.intersetLayout).performClick();
		chooseInterests(main, "跑步");
		refused(main, R.id.createActiveBtn, "请输入活动描述！");
		describe(main, R.id.activityInfoLayout, "晨跑");
		refused(main, R.id.createActiveBtn, "请选择活动位置！");
		// Tapping the address text itself, instead of the map button, only gives a hint.
		refused(main, R.id.activeMapAddressTxt, "请点击定位图标选中地区");
		pickPlace(main, R.id.activeMapBtn);
		refused(main, R.id.createActiveBtn, "请选择开始时间！");
		when(main, R.id.activity_begintime, day, 8, 0);
		refused(main, R.id.createActiveBtn, "请选择结束时间！");
		// An end earlier than the start passes the local checks here; it is only reported after
		// submitting, below.
		when(main, R.id.activity_endtime, day, 7, 0);
		refused(main, R.id.createActiveBtn, "请输入活动人数！");
		edit(main, R.id.number_people, "5");
		// Opening the organisation popup and dismissing it without a choice leaves no
		// organisation, which is refused; clicking R.id.person then chooses a personal activity.
		groupPopup(main);
		shadowOf(app).getLatestPopupWindow().dismiss();
		refused(main, R.id.createActiveBtn, "请选择组织！");
		main.findViewById(R.id.person).performClick();
		edit(main, R.id.number_price, "5");
		refused(main, R.id.createActiveBtn, "请选择退款方式！");
		edit(main, R.id.number_price, "."); // a price being typed: no refund choice yet
		assertEquals(View.GONE, main.findViewById(R.id.activityRefundTypeLayout).getVisibility());
		// A price of 0 needs no refund choice: the next failure after submitting is the time
		// order, not the refund toast.
		edit(main, R.id.number_price, "0");
		addPhoto(main, main.findViewById(R.id.launchgridview), 8);
		main.findViewById(R.id.createActiveBtn).performClick();
		// After the time error the form keeps its contents, checked through the title.
		idleUntil(() -> "结束时间必须晚于开始时间".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(name, text(main, R.id.activeTitleEdit));
		when(main, R.id.activity_endtime, day, 9, 0);
		main.findViewById(R.id.createActiveBtn).performClick();
		idleUntil(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
		// The one picture added before the failed attempt is still the one stored with the
		// activity.
		assertEquals(1, api("/api/activity/images", "token", u.token, "activityId", created(u, name).getString("id"))
				.getInt("imageCnt"));
		// the second activity: no interest carried over, no pictures of the first
		edit(main, R.id.activeTitleEdit, name + "2");
		describe(main, R.id.activityInfoLayout, "夜跑");
		pickPlace(main, R.id.activeMapBtn);
		when(main, R.id.activity_begintime, day, 20, 0);
		when(main, R.id.activity_endtime, day, 21, 0);
		edit(main, R.id.number_people, "5");
		// The interest of the first activity was not carried over, so the second form is refused
		// until one is chosen.
		refused(main, R.id.createActiveBtn, "请关联兴趣！");
		main.findViewById(R.id.intersetLayout).performClick();
		chooseInterests(main, "游泳");
		main.findViewById(R.id.createActiveBtn).performClick();
		// Waiting for the emptied title as well makes sure the reset that follows success has run
		// before the server is queried.
		idleUntil(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()) && text(main, R.id.activeTitleEdit).isEmpty());
		assertEquals(0, api("/api/activity/images", "token", u.token, "activityId", created(u, name + "2").getString("id"))
				.getInt("imageCnt"));
		// The activity is listed under interest 14 only, and not under 11, the interest
		// createGroup gave the user's group.
		assertTrue(listed(u, name + "2", "14") && !listed(u, name + "2", "11"));
	}

	@Test
	public void createGroupFromTheCreationLinkAndBack() throws Exception {
		User u = newUser();
		MainActivity main = launchTab(u);
		String name = "新圈" + u.nickname;
		// A new user with no group sees the creation link, while the organisation field stays
		// hidden.
		idleUntil(() -> main.findViewById(R.id.creation).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.xiehui).getVisibility());
		// The link switches the launch tab to its right-hand page, the group form, whose button
		// appears once the looper has run.
		main.findViewById(R.id.creation).performClick();
		idleUntil(() -> main.findViewById(R.id.creation_btn) != null);
		assertTrue(((RadioButton) main.findViewById(R.id.launch_tab_right)).isChecked());
		refused(main, R.id.creation_btn, "组织名称不能为空！");
		edit(main, R.id.orginNameEdit, name);
		refused(main, R.id.creation_btn, "请关联兴趣！");
		main.findViewById(R.id.interestLayout).performClick();
		chooseInterests(main, "桌游", "美食");
		assertEquals("桌游,美食", text(main, R.id.interestTxt));
		refused(main, R.id.creation_btn, "请选择组织位置！");
		refused(main, R.id.originAddressTxt, "请点击定位图标选中地区");
		pickPlace(main, R.id.originMapBtn);
		assertEquals("重庆市渝中区解放碑", text(main, R.id.originAddressTxt));
		refused(main, R.id.creation_btn, "请输入组织描述！");
		describe(main, R.id.originInfoLayout, "周五晚上桌游");
		refused(main, R.id.creation_btn, "请上传封面图！");
		// The cover goes through two results: a gallery pick, then a crop started with request
		// 20002 and a 440 x 200 output size.
		main.findViewById(R.id.cover_img).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(600)));
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(20002, crop.requestCode);
		assertEquals(440, crop.intent.getIntExtra("outputX", 0));
		assertEquals(200, crop.intent.getIntExtra("outputY", 0));
		// No crop screen runs in the test, so the test writes the 440 x 200 PNG to the crop's
		// output Uri itself before returning RESULT_OK with no data.
		png(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 440, 200);
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);
		ImageView cover = main.findViewById(R.id.cover_img);
		assertEquals(440, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		// The cover upload must finish before submitting, or the form would still lack the
		// picture's key.
		uploadsDone();
		main.findViewById(R.id.creation_btn).performClick();
		// After success the launch tab is back on its left page, the activity form, and the new
		// group is listed in the popup.
		idleUntil(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()) && main.findViewById(R.id.createActiveBtn) != null);
		assertTrue(((RadioButton) main.findViewById(R.id.launch_tab_left)).isChecked());
		ListView pop = groupPopup(main);
		assertEquals(name, ((TextView) pop.getAdapter().getView(0, null, pop).findViewById(R.id.listitem)).getText().toString());
		JSONArray groups = api("/api/activity/user-groups", "token", u.token).getJSONArray("groups");
		// The user's only group is at index 0 of user-groups.
		JSONObject g = api("/api/group/detail", "token", u.token, "groupId", groups.getJSONObject(0).getString("id"))
				.getJSONObject("detail");
		assertEquals(name + "|周五晚上桌游|重庆市渝中区解放碑|500103", g.getString("name") + "|" + g.getString("description") + "|"
				+ g.getString("address") + "|" + g.getInt("areaId"));
		// The stored cover is fetched by its picKey and must still be 440 pixels wide.
		assertEquals(440, picWidth(server.origin() + "/image/get/" + g.getString("picKey")));
		// the next group starts without the interest of the last
		shadowOf(app).getLatestPopupWindow().dismiss();
		((RadioButton) main.findViewById(R.id.launch_tab_right)).setChecked(true);
		// Checking the right tab rebuilds the group form; its interest must start empty again.
		idleUntil(() -> main.findViewById(R.id.creation_btn) != null);
		edit(main, R.id.orginNameEdit, name + "2");
		refused(main, R.id.creation_btn, "请关联兴趣！");
	}

	// ---- helpers

	private MainActivity launchTab(User u) {
		// Logs in through the launcher screen, then opens the launch tab and waits for the
		// activity form's button, which is created asynchronously.
		MainActivity main = login(u);
		main.findViewById(R.id.tabLaunchBtn).performClick();
		idleUntil(() -> main.findViewById(R.id.createActiveBtn) != null);
		return main;
	}

	private static void edit(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private ListView groupPopup(MainActivity main) {
		// The popup's list fills from the server, so callers get it only once it has at least one
		// row.
		main.findViewById(R.id.xiehui).performClick();
		PopupWindow w = shadowOf(app).getLatestPopupWindow();
		assertTrue(w.isShowing());
		ListView pop = w.getContentView().findViewById(R.id.listpop);
		idleUntil(() -> pop.getAdapter().getCount() > 0);
		return pop;
	}

	/** Ticks the named interests in ChooseInterestActivity (tag 2) and confirms. */
	private void chooseInterests(MainActivity main, String... names) {
		// chooseInterests expects the screen to be opened with tag 2 and returns through back(),
		// so main sees the confirmed choice.
		Activity ci = open(main, ChooseInterestActivity.class);
		assertEquals(2, ci.getIntent().getIntExtra("tag", 0));
		for (String n : names) {
			CheckBox[] box = new CheckBox[1];
			// Rows appear as the interest list loads, so each box is waited for separately.
			idleUntil(() -> (box[0] = checkBox(ci.getWindow().getDecorView(), n)) != null);
			box[0].performClick();
		}
		// With more than two names, the last click must have been refused with the limit toast.
		if (names.length > 2) {
			assertEquals("最多关联2个兴趣", ShadowToast.getTextOfLatestToast());
		}
		ci.findViewById(R.id.top_share).performClick();
		back(main, ci);
	}

	private static ArrayList<View> views(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so
		// callers still filter the views found.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	/** The interest's CheckBox in a list row, once the list shows it. */
	private static CheckBox checkBox(View root, String text) {
		for (View v : views(root, text)) {
			// Only the row's check box counts, not other views showing the same text.
			if (v.getId() == R.id.tab_checkbox) {
				return (CheckBox) v;
			}
		}
		return null;
	}

	/** Writes the text in DefaultEditActivity and confirms it. */
	private void describe(MainActivity main, int layoutId, String text) {
		main.findViewById(layoutId).performClick();
		Activity e = open(main, DefaultEditActivity.class);
		edit(e, R.id.edit, text);
		e.findViewById(R.id.top_share).performClick();
		back(main, e);
	}

	/** Opens CitySelectActivity from the button and taps 重庆市 → 重庆市 → 渝中区. */
	private CitySelectActivity region(MainActivity main, int buttonId) {
		main.findViewById(buttonId).performClick();
		CitySelectActivity city = open(main, CitySelectActivity.class);
		// 500000, 500100 and 500103 are tapped in turn, each level's list loading after the
		// previous tap.
		for (int id : new int[] { 500000, 500100, 500103 }) {
			tap(city, id);
		}
		return city;
	}

	/** A tap on the map, then the reverse-geocoding answer AMap would hand back for it. */
	private static void tapMap(MapAcitivty map, double lat, double lng, String formatted) {
		// No geocoding search runs in the test, so the reverse-geocoding result is handed to the
		// map directly, with code 1000 and an address built here.
		map.onMapClick(new LatLng(lat, lng));
		RegeocodeAddress a = new RegeocodeAddress();
		a.setFormatAddress(formatted);
		map.onRegeocodeSearched(new RegeocodeResult(new RegeocodeQuery(new LatLonPoint(lat, lng), 200, GeocodeSearch.AMAP), a), 1000);
	}

	/** 渝中区, then 解放碑 on the map, confirmed in its dialog. */
	private void pickPlace(MainActivity main, int buttonId) {
		back(main, region(main, buttonId));
		MapAcitivty map = open(main, MapAcitivty.class);
		tapMap(map, 29.5567, 106.5773, "重庆市渝中区解放碑");
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		back(main, map);
	}

	/** Picks day, then hour:minute, in the date and time dialogs behind the row. */
	private static void when(MainActivity main, int rowId, String day, int hour, int minute) {
		main.findViewById(rowId).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so for a March day getMonthValue() is 3 and 2 is
		// passed.
		LocalDate date = LocalDate.parse(day);
		((DatePicker) ((ViewGroup) d.findViewById(R.id.widget_dialog_root)).getChildAt(1)).updateDate(date.getYear(),
				date.getMonthValue() - 1, date.getDayOfMonth());
		d.findViewById(R.id.positiveButton).performClick();
		Dialog t = ShadowDialog.getLatestDialog();
		// Confirming the date opens a separate time dialog; the same dialog appearing again would
		// fail here.
		assertNotSame(d, t);
		TimePicker picker = (TimePicker) ((ViewGroup) t.findViewById(R.id.widget_dialog_root)).getChildAt(1);
		picker.setHour(hour);
		picker.setMinute(minute);
		t.findViewById(R.id.positiveButton).performClick();
	}

	/** A PNG of the given width, as a gallery entry's Uri. */
	private Uri picture(int width) throws Exception {
		// The name includes nanoTime so each pick writes a new file; the height is always 8.
		return picked(png(new File(app.getCacheDir(), "pick" + System.nanoTime() + ".png"), width, 8));
	}

	/** Taps the grid's add cell, picks a new picture in the gallery and waits for its upload. */
	private void addPhoto(MainActivity main, GridView grid, int width) throws Exception {
		// The add cell is always last: with one picture the count is 2 and position 1 is clicked.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(width)));
		uploadsDone();
	}

	/** Waits until the file uploads queued so far have run and handed back their replies. */
	private static void uploadsDone() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The latch task joins AsyncTask's serial executor behind any tasks already queued there,
		// so it counts down only once they have finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The 15-second limit is the same as idleUntil's; idling the main looper afterwards
		// delivers the finished tasks' replies.
		assertTrue(done.await(15, TimeUnit.SECONDS));
		ShadowLooper.idleMainLooper();
	}

	private static int picWidth(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in).getWidth();
		}
	}

	/** u's created upcoming activity of that name, as listed. */
	private static JSONObject created(User u, String name) throws Exception {
		// The list is grouped by day, each day holding its activities, so both levels are searched
		// by exact name.
		JSONArray days = api("/api/activity/list", "token", u.token, "condition", "CREATE", "happened", "0", "start", "0",
				"pageCount", "100").getJSONArray("data");
		for (int i = 0; i < days.length(); i++) {
			JSONArray acts = days.getJSONObject(i).getJSONArray("activities");
			for (int j = 0; j < acts.length(); j++) {
				if (acts.getJSONObject(j).getString("name").equals(name)) {
					return acts.getJSONObject(j);
				}
			}
		}
		throw new AssertionError("not created: " + name);
	}

	/** Whether the activity is listed under the interest. */
	private static boolean listed(User u, String name, String interestId) throws Exception {
		// The name is matched with its quotes, so for "检查user5" a listing holding only "检查user52"
		// does not count.
		return api("/api/activity/list", "token", u.token, "condition", "INTEREST", "interestIds", interestId, "happened", "0",
				"start", "0", "pageCount", "1000").toString().contains("\"" + name + "\"");
	}

	/** The screen main started for a result (request 10001), created and shown. */
	private <T extends Activity> T open(MainActivity main, Class<T> cls) {
		// The array lets the lambda store the intent it found; the request code must be 10001 and
		// the target class must match.
		IntentForResult[] r = new IntentForResult[1];
		idleUntil(() -> (r[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		assertEquals(10001, r[0].requestCode);
		assertEquals(cls.getName(), r[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, r[0].intent).setup().get();
	}

	/** Hands the finished screen's result back to main, as the system does. */
	private void back(MainActivity main, Activity done) {
		// The child must have called finish(); its own intent is passed as the request, with the
		// result code and intent it set.
		assertTrue(done.isFinishing());
		shadowOf(main).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		// Idling runs whatever main posts while handling the result, so callers can read the
		// updated views right away.
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the region with this id in the list and taps its row. */
	private void tap(CitySelectActivity city, int id) {
		ListView list = city.findViewById(R.id.cityListView);
		// pos is an array so the lambda can record the matching row's index.
		int[] pos = { -1 };
		idleUntil(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (((CityParams) list.getAdapter().getItem(i)).getId() == id) {
					pos[0] = i;
					return true;
				}
			}
			return false;
		});
		// The row is clicked only after the adapter holds a region with that id.
		list.performItemClick(null, pos[0], pos[0]);
	}

	/** Clicks the view and expects the toast. */
	private static void refused(MainActivity main, int id, String toast) {
		// The toast is expected synchronously, straight after the click, without idling the
		// looper.
		main.findViewById(id).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static String text(Activity a, int id) {
		// Reads any TextView, EditText included, as a plain string.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
