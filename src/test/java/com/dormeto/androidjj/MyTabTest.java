/*
 * Robolectric tests drive the 我的 tab, the messages screen, an opened push notification, the
 * settings screen, profile editing and the privacy switches. They check each against the server
 * behind `api(...)`. Each test first seeds server state through `api` calls for fresh users from
 * `newUser`. It then logs in, clicks through real views, and waits with `idleUntil` for the
 * asynchronous loads. Texts carry `u.id` so that rows from other tests on the same server never
 * match. `myTab` leads to `settings`, and `find`, `row` and `clickRow` locate list rows by their
 * exact text.
 */
package com.dormeto.androidjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.dormeto.androidjj.activity.*;
import com.dormeto.androidjj.widget.CircleImageDrawable;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class MyTabTest extends JobTestBase {

	// ---- 我的: avatar, joined / created activities (近期 / 过往), my groups

	@Test
	public void myTabShowsAvatarActivitiesAndGroups() throws Exception {
		// `u` is the viewer. `other` owns the activity and groups, so `u` only takes part in them
		// as a joiner.
		User u = newUser(), other = newUser();
		// The uploaded key becomes `u`'s `picKey`, so the avatar URL ends in `/image/get/<key>`,
		// as the browser intent checks below.
		String key = upload(u);
		api("/api/user/update", "token", u.token, "picKey", key);
		// The third argument decides the page: 24 puts the activity into 近期 and -5 into 过往, as the
		// pager assertions below show.
		int joined = createActivity(other, "参加的" + u.id, 24, 10, "0");
		join(u, joined);
		createActivity(u, "发起的" + u.id, 24, 10, "0");
		createActivity(u, "过往的" + u.id, -5, 10, "0");
		// With this group and the ten below, `u` has joined eleven groups, one more than the first
		// page of ten rows holds.
		int group = createGroup(other, "圈子" + u.id);
		api("/api/group/join", "token", u.token, "groupId", "" + group);
		for (int i = 0; i < 10; i++) { // newer: 圈子 comes on the second page
			api("/api/group/join", "token", u.token, "groupId", "" + createGroup(other, "圈" + i));
		}
		MainActivity main = myTab(u);
		View frame = main.findViewById(R.id.main_fragment);

		ImageView icon = main.findViewById(R.id.my_tab_icon);
		// Tapping is only meaningful once the loaded avatar has been set as a
		// `CircleImageDrawable`.
		idleUntil(() -> icon.getDrawable() instanceof CircleImageDrawable);
		icon.performClick();
		assertTrue(next(main, ImageBrowerActivity.class).getIntent().getStringArrayListExtra("urls").get(0).endsWith("/image/get/" + key));

		// The default left page lists joined activities only, so the activity `u` created must be
		// absent here.
		idleUntil(() -> find(frame, "参加的" + u.id) != null);
		assertNull(find(frame, "发起的" + u.id));
		clickRow(frame, "参加的" + u.id);
		assertEquals(joined, next(main, ActivityDetailsActivity.class).getIntent().getIntExtra("id", 0));

		// The centre page shows the activities `u` created, split by a `ViewPager`: page 0 is 近期
		// and page 1 is 过往.
		main.findViewById(R.id.my_tab_centre).performClick();
		idleUntil(() -> find(frame, "发起的" + u.id) != null && find(frame, "过往的" + u.id) != null);
		ViewPager pager = frame.findViewById(R.id.viewpager);
		assertNotNull(find(pager.getChildAt(0), "发起的" + u.id)); // 近期
		assertNull(find(pager.getChildAt(0), "过往的" + u.id));
		assertNotNull(find(pager.getChildAt(1), "过往的" + u.id)); // 过往
		assertNull(find(frame, "参加的" + u.id));
		frame.findViewById(R.id.Past).performClick();
		assertEquals(1, pager.getCurrentItem());

		main.findViewById(R.id.my_tab_right).performClick();
		idleUntil(() -> frame.findViewById(R.id.mytab_contre_list) != null
				&& ((ListView) frame.findViewById(R.id.mytab_contre_list)).getAdapter().getCount() == 12); // 10 rows, header, footer
		ListView groups = frame.findViewById(R.id.mytab_contre_list);
		// `find` only sees attached child views, so the list is scrolled near its end until the
		// footer with 加载更多 is laid out.
		groups.setSelection(groups.getCount() - 2);
		idleUntil(() -> find(groups, "加载更多") != null);
		assertEquals(View.VISIBLE, find(groups, "加载更多").getVisibility());
		find(groups, "加载更多").performClick();
		// Two seconds of looper time let delayed work run. After that, the count reaches 13: 11
		// groups plus header and footer.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		idleUntil(() -> groups.getAdapter().getCount() == 13);
		idleUntil(() -> find(frame, "圈子" + u.id) != null);
		clickRow(frame, "圈子" + u.id);
		assertEquals("" + group, next(main, OrganizationDetailActivity.class).getIntent().getStringExtra("id"));
		// No assertion follows. The test only requires that recreating the screen and idling do
		// not throw.
		main.recreate(); // the system brings the screen back with the tab's fragments
		ShadowLooper.idleMainLooper();
	}

	// ---- messages: counts per tab, read marks, detail, sender's page

	@Test
	public void messagesShowCountsAndMarkConversationsRead() throws Exception {
		// `a` sends two messages and `b` sends one, which gives the personal count of 3. `a` also
		// joins `u`'s group, which the group tab lists later as 消息圈.
		User u = newUser(), a = newUser(), b = newUser();
		api("/api/user/send-message", "token", a.token, "receiveId", "" + u.id, "content", "你好一" + u.id);
		api("/api/user/send-message", "token", a.token, "receiveId", "" + u.id, "content", "你好二" + u.id);
		api("/api/user/send-message", "token", b.token, "receiveId", "" + u.id, "content", "来自b" + u.id);
		int group = createGroup(u, "消息圈" + u.id);
		api("/api/group/join", "token", a.token, "groupId", "" + group);
		MainActivity main = myTab(u);
		main.findViewById(R.id.news).performClick();
		// The controller is kept so that the screen can be paused and resumed further down, which
		// makes it reload.
		ActivityController<NewsActivity> ctl = started(main, NewsActivity.class);
		NewsActivity news = ctl.get();
		ListView list = news.findViewById(R.id.newslist);
		idleUntil(() -> find(list, a.nickname) != null && find(list, b.nickname) != null);
		assertEquals("3 1 1", text(news, R.id.cntPersonal) + " " + text(news, R.id.cntGroup) + " " + text(news, R.id.cntSystem));
		// Each sender gets one row, showing the latest message: 你好二 was sent after 你好一.
		assertEquals("你好二" + u.id, text(row(list, a.nickname), R.id.content));
		assertEquals(View.VISIBLE, row(list, a.nickname).findViewById(R.id.remindPoint).getVisibility());

		// The avatar inside a row opens the sender's page rather than the conversation.
		row(list, a.nickname).findViewById(R.id.news_img).performClick();
		assertEquals("" + a.id, next(news, UserCenterActivity.class).getIntent().getStringExtra("id"));

		clickRow(list, a.nickname);
		NewDetailActivity detail = next(news, NewDetailActivity.class);
		assertEquals(a.nickname, text(detail, R.id.top_content));
		View detailList = detail.findViewById(R.id.newslist);
		idleUntil(() -> find(detailList, "你好一" + u.id) != null && find(detailList, "你好二" + u.id) != null);
		assertNull(find(detailList, "来自b" + u.id));
		// Opening the conversation marks `a`'s two messages read on the server, leaving only `b`'s
		// one unread.
		assertEquals(1, api("/api/user/messages", "token", u.token, "type", "1").getJSONObject("countInfo").getInt("cntPersonal"));

		ctl.pause().resume();
		idleUntil(() -> "1".equals(text(news, R.id.cntPersonal)));
		assertEquals(View.GONE, row(list, a.nickname).findViewById(R.id.remindPoint).getVisibility());
		assertEquals(View.VISIBLE, row(list, b.nickname).findViewById(R.id.remindPoint).getVisibility());
		// Reusing `a`'s row, whose dot is GONE, as the convertView for `b`'s position checks that
		// the adapter sets the dot again instead of keeping the recycled state.
		View read = row(list, a.nickname); // scrolled: a's read row shows b's unread message
		assertEquals(View.VISIBLE, list.getAdapter().getView(list.getPositionForView(row(list, b.nickname)), read, list)
				.findViewById(R.id.remindPoint).getVisibility());

		news.findViewById(R.id.news_tab_centre).performClick();
		idleUntil(() -> find(list, "消息圈" + u.id) != null);
		// Position 1 is the group row once the header is counted. Tapping its avatar must start no
		// activity.
		list.getAdapter().getView(1, read, list).findViewById(R.id.news_img).performClick(); // now the group's row
		assertNull(shadowOf(news).getNextStartedActivity());
		assertNull(find(list, a.nickname));
		news.findViewById(R.id.news_tab_right).performClick();
		// The system tab holds a welcome message, which also explains the system count of 1 above.
		idleUntil(() -> find(list, "系统消息") != null);
		assertTrue(text(row(list, "系统消息"), R.id.content).startsWith("欢迎加入"));
	}

	@Test
	public void messagesLoadMoreAndPullToRefresh() throws Exception {
		User u = newUser();
		List<User> senders = new ArrayList<>();
		// Eleven senders with one message each give eleven conversations, one more than the first
		// page of ten.
		for (int i = 0; i < 11; i++) {
			senders.add(newUser());
			api("/api/user/send-message", "token", senders.get(i).token, "receiveId", "" + u.id, "content", "第" + i + "条");
		}
		MainActivity main = myTab(u);
		main.findViewById(R.id.news).performClick();
		NewsActivity news = next(main, NewsActivity.class);
		ListView list = news.findViewById(R.id.newslist);
		// The list is newest first: sender 10 is on the first page, and sender 0 only arrives with
		// the next page.
		idleUntil(() -> find(list, senders.get(10).nickname) != null);
		assertEquals("11", text(news, R.id.cntPersonal));
		assertEquals(10, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount()); // the first page only

		list.setSelection(list.getCount() - 2);
		idleUntil(() -> find(list, "加载更多") != null);
		TextView more = find(list, "加载更多");
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		idleUntil(() -> find(list, senders.get(0).nickname) != null);
		// After the second page nothing is left to load, so the footer hides.
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(11, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount()); // the first page stays

		User late = newUser();
		api("/api/user/send-message", "token", late.token, "receiveId", "" + u.id, "content", "新消息");
		// Pull-to-refresh needs the list at its top, so it is scrolled up by half a screen at a
		// time.
		while (list.getFirstVisiblePosition() > 0) { // back to the top
			list.scrollListBy(-list.getHeight() / 2);
		}
		// The gesture is a press at x=10, y=0, a drag to y=600 and a release there: a 600-pixel
		// pull down. The `obtain` arguments are down time, event time, action, x, y and meta
		// state.
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 10, step[1], 0));
		}
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		idleUntil(() -> find(list, late.nickname) != null);
		// The refresh brings in the late sender's conversation, which raises the unread count from
		// 11 to 12.
		assertEquals("12", text(news, R.id.cntPersonal));
		news.findViewById(R.id.news_tab_centre).performClick(); // no group messages: the rows go
		idleUntil(() -> list.getChildCount() == list.getHeaderViewsCount() + list.getFooterViewsCount());
	}

	// ---- push: the opened notification shows NewsActivity on the pushed tab

	@Test
	public void openedPushOpensNewsOnItsTab() throws Exception {
		User u = newUser(), a = newUser();
		int group = createGroup(u, "推送圈" + u.id);
		api("/api/group/join", "token", a.token, "groupId", "" + group);
		// `login` stores the session the push receiver needs, without opening any tab.
		login(u);
		// The broadcast is limited to the app's package. Its JSON extra has `type` 2 and the group
		// id, and the tab assertion below expects `type` 2 to select the centre (group) tab.
		Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":2,\"typeId\":\"" + group + "\"}");
		app.sendBroadcast(push);
		Intent[] opened = new Intent[1];
		// The receiver starts `NewsActivity` from the application, so the intent is taken from the
		// application's shadow rather than an activity's.
		idleUntil(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(NewsActivity.class.getName(), opened[0].getComponent().getClassName());
		// The screen is built from the captured intent, so that its extras decide which tab opens
		// checked.
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, opened[0]).setup().get();
		assertTrue(((android.widget.RadioButton) news.findViewById(R.id.news_tab_centre)).isChecked());
		View list = news.findViewById(R.id.newslist);
		idleUntil(() -> find(list, "推送圈" + u.id) != null);
	}

	// ---- settings: version, cache, update check, web pages

	@Test
	public void settingsVersionCacheUpdateAndPages() throws Exception {
		User u = newUser();
		// A 2 × 1048576-byte file in the picture folder is what makes the cache size read `2M`.
		File pics = new File(Environment.getExternalStorageDirectory(), AppConfig.PIC);
		pics.mkdirs();
		File cached = new File(pics, "cached.jpg");
		Files.write(cached.toPath(), new byte[2 * 1048576]);
		SetActivity set = settings(u);
		assertEquals("当前版本  V1.0", text(set, R.id.apiVersion));
		assertEquals("2M", text(set, R.id.cache_size));

		set.findViewById(R.id.wipe_cache).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定清除缓存？", text(ask.findViewById(R.id.widget_dialog_root), R.id.widget_dialog_message));
		// Cancelling closes the dialog and leaves the file in place.
		ask.findViewById(R.id.widget_dialog_negative).performClick();
		assertFalse(ask.isShowing());
		assertTrue(cached.exists());
		set.findViewById(R.id.wipe_cache).performClick();
		// Confirming deletes the picture folder's contents. The size then reads `0 M`, with a
		// space, unlike `2M`.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertFalse(cached.exists());
		assertEquals("0 M", text(set, R.id.cache_size));

		set.findViewById(R.id.version_updating).performClick();
		// Against the usual server, the update check only toasts that the app is already current.
		idleUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		StandInServer newer = StandInServer.start(0, "new version".getBytes()); // one that offers an update
		// Switching the `app.server` property points the next update check at the second server,
		// whose response body is the bytes `new version`.
		System.setProperty("app.server", newer.origin());
		try {
			set.findViewById(R.id.version_updating).performClick();
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("是否更新最新版本？", shadowOf(offer).getMessage().toString());
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Intent[] install = new Intent[1];
			// Accepting downloads the package to a file and starts an install intent with the APK
			// MIME type. The file must hold exactly the served bytes.
			idleUntil(() -> (install[0] = shadowOf(set).getNextStartedActivity()) != null);
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			assertEquals("new version", new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath())));
		} finally {
			// The property is restored and the extra server stopped even if an assertion fails, so
			// later tests talk to the usual server.
			System.setProperty("app.server", server.origin());
			newer.stop();
		}

		set.findViewById(R.id.business_cooperation).performClick();
		DefaultWebViewActivity web = next(set, DefaultWebViewActivity.class);
		assertEquals("商务合作", text(web, R.id.top_content));
		// The business page loads its fixed URL into the `WebView`, and the shadow records it as
		// the last URL loaded.
		assertEquals("http://www.baidu.com", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		set.findViewById(R.id.about_us).performClick();
		assertEquals("关于井井", text(next(set, DefaultWebViewActivity.class), R.id.top_content));
	}

	// ---- edit profile: nickname check, sex, age, signature, interests, avatar

	@Test
	public void editProfileChecksNicknameAndSavesAll() throws Exception {
		User u = newUser();
		SetActivity set = settings(u);
		set.findViewById(R.id.edit_personal_information).performClick();
		PersonalActivity p = next(set, PersonalActivity.class);
		EditText name = p.findViewById(R.id.usernameEdit);
		assertEquals(u.nickname, name.getText().toString());
		// The `#` makes the nickname invalid, so saving only toasts and the screen stays open.
		name.setText("坏#名" + u.id);
		p.findViewById(R.id.top_share).performClick();
		assertEquals("昵称不符合规范！", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());

		p.findViewById(R.id.sexLayout).performClick();
		// In the sex dialog, `radioButton1` is 男, which the server later stores as sex 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.radioButton1).performClick();
		assertEquals("男", text(p, R.id.sexTxt));
		((EditText) p.findViewById(R.id.ageEdit)).setText("25");
		((EditText) p.findViewById(R.id.signatureEdit)).setText("签名" + u.id);

		p.findViewById(R.id.interestLayout).performClick();
		ChooseInterestActivity chooser = next(p, ChooseInterestActivity.class);
		// The chooser is started with `tag` 10 and answers with result code 10001, which the
		// profile screen expects.
		assertEquals(10, chooser.getIntent().getIntExtra("tag", 0));
		View interests = chooser.findViewById(R.id.interest_list);
		idleUntil(() -> find(interests, "篮球") != null);
		((CheckBox) find(interests, "篮球")).setChecked(true);
		chooser.findViewById(R.id.top_share).performClick();
		assertEquals(10001, shadowOf(chooser).getResultCode());
		// The result is handed to the profile screen by hand, because the two activities were not
		// started by one another under Robolectric.
		shadowOf(p).receiveResult(chooser.getIntent(), 10001, shadowOf(chooser).getResultIntent());
		assertEquals("篮球", text(p, R.id.interestTxt));

		// gallery: the picked picture goes to the 300x300 crop
		File picked = new File(Environment.getExternalStorageDirectory(), "picked" + u.id + ".png");
		png(picked, 40, 40);
		// Crop output always goes to this fixed file. It is deleted before the cancelled crop so
		// that no old picture can be shown.
		File cropped = new File("/sdcard/jinjin/temp.png");
		p.findViewById(R.id.imv_head).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.radioButton1).performClick();
		Intent pick = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery answers with the URI that `picked(...)` builds for the file. The screen then
		// forwards the picture's file URI to a 300x300 crop.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked(picked)));
		Intent crop = shadowOf(p).getNextStartedActivity();
		assertEquals(Uri.fromFile(picked), crop.getData());
		assertEquals("300x300", crop.getIntExtra("outputX", 0) + "x" + crop.getIntExtra("outputY", 0));
		cropped.delete();
		shadowOf(p).receiveResult(crop, Activity.RESULT_CANCELED, null); // crop cancelled: nothing to show

		// camera: the photo goes to the crop, the cropped picture is shown and uploaded
		p.findViewById(R.id.imv_head).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.radioButton2).performClick();
		Intent camera = shadowOf(p).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's output path comes from `EXTRA_OUTPUT`, and a 60x60 photo is written there
		// as the camera would.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		png(photo, 60, 60);
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		crop = shadowOf(p).getNextStartedActivity();
		assertEquals(Uri.fromFile(photo), crop.getData());
		assertEquals(Uri.fromFile(cropped), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The cropped file must exist before the OK result arrives, because the screen shows it
		// and uploads it.
		png(cropped, 300, 300);
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, null);
		assertTrue(((ImageView) p.findViewById(R.id.imv_head)).getDrawable() instanceof CircleImageDrawable);
		Field picKey = field("picKey");
		// The private `picKey` field stays empty until the upload has answered, which must happen
		// before the final save.
		idleUntil(() -> !"".equals(get(picKey, p))); // the upload has answered

		name.setText("新名" + u.id);
		p.findViewById(R.id.top_share).performClick();
		// The screen finishes only after the server accepts the update. Logging in with the new
		// nickname then proves that it was stored.
		idleUntil(p::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		JSONObject info = api("/api/user/login", "nickname", "新名" + u.id, "password", u.password).getJSONObject("info");
		assertEquals(1, info.getInt("sex"));
		assertEquals(25, info.getInt("age"));
		assertEquals("签名" + u.id, info.getString("signature"));
		// 篮球 is stored on the server as interest id 12.
		assertEquals(12, info.getJSONArray("interests").getJSONObject(0).getInt("id"));
		assertEquals(picKey.get(p), info.getString("picKey"));
		// The saved nickname, picture key and signature are also written to the app's shared
		// preferences.
		assertEquals("新名" + u.id, AppConfig.prefs.getString("nickname", ""));
		assertEquals(info.getString("picKey"), AppConfig.prefs.getString("picKey", ""));
		assertEquals("签名" + u.id, AppConfig.prefs.getString("signature", ""));
	}

	// ---- privacy: loaded from the server, saved on the top bar's back

	@Test
	public void privacySwitchesLoadAndSaveOnBack() throws Exception {
		User u = newUser();
		// The seeded values, in order, are group on, system off, stranger on and member off.
		api("/api/user/update-privacy", "token", u.token, "group", "1", "system", "0", "stranger", "1", "member", "0");
		SetActivity set = settings(u);
		set.findViewById(R.id.privacy_set).performClick();
		PrivacyActivity pr = next(set, PrivacyActivity.class);
		// The switch ids follow the same order as the seeded keys: group, system, stranger and
		// member.
		int[] ids = { R.id.ogrin_mess_btn_set, R.id.system_mess_btn_set, R.id.all_stranger_mess_btn_set, R.id.community_member_mess_btn_set };
		// The first switch being on is the sign that the server's values have been loaded.
		idleUntil(() -> switchOn(pr, ids[0]));
		assertTrue(!switchOn(pr, ids[1]) && switchOn(pr, ids[2]) && !switchOn(pr, ids[3]));

		// This turns group off and member on, so the expected saved values become 0 0 1 1.
		pr.findViewById(ids[0]).performClick();
		pr.findViewById(ids[3]).performClick();
		assertTrue(!switchOn(pr, ids[0]) && switchOn(pr, ids[3]));
		pr.findViewById(R.id.top_back).performClick();
		assertTrue(pr.isFinishing());
		// The save runs asynchronously after the screen finishes, so the server is polled until
		// the member value reads 1.
		idleUntil(() -> api("/api/user/privacy", "token", u.token).optJSONArray("privacy").optJSONObject(0).optInt("member") == 1);
		JSONObject saved = api("/api/user/privacy", "token", u.token).getJSONArray("privacy").getJSONObject(0);
		assertEquals("0 0 1", saved.getInt("group") + " " + saved.getInt("system") + " " + saved.getInt("stranger"));

		// A second visit checks that the system back key saves as well: system goes from 0 to 1.
		set.findViewById(R.id.privacy_set).performClick(); // saved on the system back too
		PrivacyActivity again = next(set, PrivacyActivity.class);
		idleUntil(() -> !switchOn(again, ids[0]));
		again.findViewById(ids[1]).performClick();
		again.onBackPressed();
		idleUntil(() -> api("/api/user/privacy", "token", u.token).optJSONArray("privacy").optJSONObject(0).optInt("system") == 1);
	}

	// ---- helpers

	private MainActivity myTab(User u) {
		// After the tab click, idling lets the tab's fragment attach and start its loads.
		MainActivity main = login(u);
		main.findViewById(R.id.tabMyBtn).performClick();
		ShadowLooper.idleMainLooper();
		return main;
	}

	private SetActivity settings(User u) {
		MainActivity main = myTab(u);
		// On the 我的 tab, the top bar's right button opens the settings screen.
		main.findViewById(R.id.topBarRightBtn).performClick();
		return next(main, SetActivity.class);
	}

	/** Like next(...), keeping the controller to pause and resume the screen. */
	private <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
		// The one-element array lets the lambda hand out the intent it captured.
		Intent[] i = new Intent[1];
		idleUntil(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), i[0].getComponent().getClassName());
		// `setup()` takes the new activity through create, start and resume.
		return Robolectric.buildActivity(cls, i[0]).setup();
	}

	/**
	 * The profile screen's fields are private, so they are read through reflection.
	 */
	private static Field field(String name) throws Exception {
		Field f = PersonalActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			// The checked exception is wrapped so that `get` can be called inside an `idleUntil`
			// lambda.
			throw new AssertionError(e);
		}
	}

	private static boolean switchOn(Activity a, int id) {
		// A switch counts as on when its background was created from `set_button_yes`.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.set_button_yes;
	}

	private static String text(Object in, int id) {
		// `in` may be an `Activity` or a `View`, and the id is looked up in whichever it is.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The TextView under v with exactly this text, or null. */
	private static TextView find(View v, String text) {
		// The search is depth-first and returns the first match in child order. Only attached
		// views are searched, so list rows scrolled out of view are not found.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The list row holding this text. */
	private static View row(View root, String text) {
		View v = find(root, text);
		// The text must sit inside a row of a `ListView`. The assertion names the missing text
		// when it fails.
		assertNotNull(text, v);
		// Climbing stops at the direct child of the `ListView`, which is the row itself.
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static void clickRow(View root, String text) {
		View r = row(root, text);
		ListView list = (ListView) r.getParent();
		// The position is read from the list, so header rows are counted. This gives the
		// item-click listener the same values a real tap would.
		int pos = list.getPositionForView(r);
		list.performItemClick(r, pos, list.getItemIdAtPosition(pos));
	}
}
