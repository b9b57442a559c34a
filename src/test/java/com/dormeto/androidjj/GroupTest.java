/*
 * Drives the group screens end to end. Each test sets up users, groups, memberships and activities
 * through api calls to the server. It logs a user in through the UI, then asserts on what the
 * lists, detail page and edit screen show, and checks the server's replies afterwards. Helpers
 * reach the tab's ViewPager pages through FragmentOrganization's child fragment manager. They read
 * rows by asking the adapter for fresh views instead of the laid-out children. They advance the
 * main looper either by a fixed time or until a condition holds.
 */
package com.dormeto.androidjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormeto.androidjj.activity.ActivityDetailsActivity;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.activity.OrganizationDetailActivity;
import com.dormeto.androidjj.activity.UpdateOrgnizationActivtiy;
import com.dormeto.androidjj.activity.UserCenterActivity;
import com.dormeto.androidjj.fragment.FragmentOrganization;
import com.dormeto.androidjj.fragment.OrganizationFragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 圈子 tab, group detail, members, join and leave, group activities, edit group, OrganizationFragment. */
public class GroupTest extends JobTestBase {

	@Test
	public void tabPagesCityPickAndRowOpensDetail() throws Exception {
		// a makes three groups with interest 11: 蓉甲 and 蓉乙 in city 510100, and 渝 in city 500100 at
		// a's own spot. b and c join 蓉甲, so it has 3 members against 1 for each of the others.
		User a = newUser(), b = newUser(), c = newUser();
		String n = a.nickname;
		int cd1 = group(a, n + "蓉甲", 11, 510100, 30.6577, 104.081);
		group(a, n + "蓉乙", 11, 510100, 30.50, 104.30);
		double[] p = spot(a);
		int cq = group(a, n + "渝", 11, 500100, p[0], p[1]);
		api("/api/group/join", "token", b.token, "groupId", "" + cd1);
		api("/api/group/join", "token", c.token, "groupId", "" + cd1);
		// The first page lists only the logged-in city's groups near p. That is 渝 alone, with 1
		// member and the address 解放碑 that group() always sends; 蓉甲 is in the other city and must
		// be absent.
		MainActivity main = tab(a, p);
		ListView all = list(main, 0);
		idleUntil(() -> rows(all).size() > 0);
		assertEquals(n + "渝", rows(all).get(0));
		assertEquals("1", text(all, 0, R.id.organization_count));
		assertEquals("解放碑", text(all, 0, R.id.organization_didian));
		assertFalse(rows(all).contains(n + "蓉甲"));
		// a city picked in the title's pop reloads the page
		main.findViewById(R.id.topBarTitleText).performClick();
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		((EditText) pop.findViewById(R.id.citySearchEdit)).setText("成都");
		ViewGroup cities = (ViewGroup) pop.findViewById(R.id.citySearchLayout);
		idleUntil(() -> cities.getChildCount() == 1);
		cities.getChildAt(0).findViewById(R.id.cityname).performClick();
		idleUntil(() -> rows(all).contains(n + "蓉甲") && rows(all).contains(n + "蓉乙"));
		assertFalse(rows(all).contains(n + "渝"));
		// reopened in that city, HOT: most members first; MINE: the user's groups in any city, newest first
		main.findViewById(R.id.tabOrganizationBtn).performClick();
		idleFor(100);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		// Pages may be created only when the pager reaches them, so page(main, 1) can be null at
		// first; the poll covers both the fragment and its reload.
		idleUntil(() -> page(main, 1) != null && rows(list(main, 1)).contains(n + "蓉乙"));
		List<String> hot = rows(list(main, 1));
		// 蓉甲 has 3 members (a plus b and c) against 1 for 蓉乙, so a member-count order puts it
		// first.
		assertTrue(hot.indexOf(n + "蓉甲") < hot.indexOf(n + "蓉乙"));
		assertEquals("3", text(list(main, 1), hot.indexOf(n + "蓉甲"), R.id.organization_count));
		pager.setCurrentItem(2);
		idleUntil(() -> page(main, 2) != null && rows(list(main, 2)).size() == 3);
		// All three of a's groups appear across both cities, newest first; 渝 was created last.
		assertEquals(List.of(n + "渝", n + "蓉乙", n + "蓉甲"), rows(list(main, 2)));
		// The click position counts a header row ahead of the data, so position 1 is data row 0,
		// 渝, whose id must arrive as the intent's "id" string extra.
		list(main, 2).performItemClick(null, 1, 0);
		OrganizationDetailActivity detail = next(main, OrganizationDetailActivity.class);
		assertEquals("" + cq, detail.getIntent().getStringExtra("id"));
		idleUntil(() -> text(detail, R.id.top_content).equals(n + "渝"));
	}

	@Test
	public void drawerSearchesGroupsByKeywordThenInterest() throws Exception {
		User a = newUser();
		double[] p = spot(a);
		// 读书会 has interest 11 at a's spot; 码农 and 极客 share interest 43 at one fixed point.
		group(a, a.nickname + "读书会", 11, 500100, p[0], p[1]);
		group(a, a.nickname + "码农", 43, 500100, 29.5567, 106.5773);
		group(a, a.nickname + "极客", 43, 500100, 29.5567, 106.5773); // 编程 too, but not found by the keyword
		MainActivity main = tab(a, p);
		ListView all = list(main, 0);
		idleUntil(() -> rows(all).size() > 1);
		// The left button opens the drawer. frames() plays its animation out before the search
		// field is typed into.
		main.findViewById(R.id.topBarLeftBtn1).performClick();
		frames(main);
		((EditText) main.findViewById(R.id.activity_main_seacher)).setText(a.nickname + "码");
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawers();
		frames(main);
		// Closing the drawer applies the keyword nickname + 码, which only 码农 contains.
		idleUntil(() -> rows(all).equals(List.of(a.nickname + "码农")));
		// an interest picked in the drawer: 学习 → 编程
		main.findViewById(R.id.topBarLeftBtn1).performClick();
		frames(main);
		((EditText) main.findViewById(R.id.activity_main_seacher)).setText("");
		ListView first = (ListView) main.findViewById(R.id.mainSearchFirstCategoryListView);
		ListView second = (ListView) main.findViewById(R.id.mainSearchSecondCategoryListView);
		idleUntil(() -> rowsOf(first) != null && rowsOf(first).getCount() == 4);
		// The row view comes from data index 3 while the click position is 4, the same one-row
		// offset the group lists show.
		first.performItemClick(rowsOf(first).getView(3, null, first), 4, 0);
		View row = rowsOf(second).getView(2, null, second);
		TextView coding = (TextView) row.findViewById(R.id.pull_scond_list_check);
		assertEquals("编程", coding.getText().toString());
		coding.performClick();
		// Passing the clicked row as convertView for row 0 mimics recycling during a scroll. The
		// recycled checkbox must not carry row 2's checked state over.
		CheckBox reused = (CheckBox) rowsOf(second).getView(0, row, second).findViewById(R.id.pull_scond_list_check); // scrolled
		assertFalse(reused.isChecked());
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawers();
		frames(main);
		// the keyword's list [码农] also lacks 读书会: 极客 shows that the interest's list has replaced it
		idleUntil(() -> rows(all).contains(a.nickname + "极客"));
		assertTrue(rows(all).contains(a.nickname + "码农"));
		// 读书会 has interest 11, not 编程's, so it stays out of the interest's list.
		assertFalse(rows(all).contains(a.nickname + "读书会"));
	}

	@Test
	public void minePageLoadsMoreAndPullRefreshes() throws Exception {
		User a = newUser();
		// Eleven groups are one more than the page size of 10 seen below.
		for (int i = 1; i <= 11; i++) {
			createGroup(a, a.nickname + "圈" + i);
		}
		MainActivity main = tab(a, spot(a));
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		// The first page holds 10 rows, newest first: 圈11 is on top and 圈1 is left for the second
		// page.
		idleUntil(() -> page(main, 2) != null && rows(list(main, 2)).size() == 10);
		ListView mine = list(main, 2);
		assertEquals(a.nickname + "圈11", rows(mine).get(0));
		TextView more = footer(mine);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// Moves the looper clock 2 s ahead so work delayed after the click can run, then polls for
		// the eleventh row.
		idleFor(2000);
		idleUntil(() -> rows(mine).size() == 11);
		assertEquals(a.nickname + "圈1", rows(mine).get(10));
		// The second page brought only 1 row, fewer than 10, so the footer is hidden.
		assertEquals(View.GONE, more.getVisibility());
		// a group made meanwhile shows at the top after a pull down
		createGroup(a, a.nickname + "圈12");
		// Simulates a pull down: DOWN at y 0, MOVE every 40 px up to 600, then UP at 600. That is
		// 16 events sharing one timestamp, fed straight to the list's onTouchEvent.
		long t = SystemClock.uptimeMillis();
		for (int y = 0; y <= 600; y += 40) {
			mine.onTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		mine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
		idleFor(2000);
		// The refresh reloads the first page only. There are 10 rows again with 圈12 on top, and
		// since a full page arrived the footer is back.
		idleUntil(() -> rows(mine).size() == 10 && rows(mine).get(0).equals(a.nickname + "圈12"));
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	@Test
	public void detailShowsTheGroup() throws Exception {
		// a creates the group and b and c join it. d only views it, so d's button offers joining.
		User a = newUser(), b = newUser(), c = newUser(), d = newUser();
		double[] p = spot(a);
		int g = group(a, a.nickname + "详", 11, 500100, p[0], p[1]);
		api("/api/group/join", "token", b.token, "groupId", "" + g);
		api("/api/group/join", "token", c.token, "groupId", "" + g);
		// The 12-character sentence repeated 20 times gives 240 characters, long enough that the
		// content view must end in "...".
		String description = "这是一个很长的圈子介绍。".repeat(20);
		api("/api/group/update", "token", a.token, "groupId", "" + g, "name", a.nickname + "详", "description", description);
		OrganizationDetailActivity detail = openDetail(d, p, g);
		String created = detail(d, g).getString("createTime");
		// The server's createTime is cut at its first space, keeping the date part behind the
		// label and a tab.
		assertEquals("成立时间：\t" + created.split(" ")[0], text(detail, R.id.createTime));
		assertEquals("圈子成员（3）", text(detail, R.id.number_people));
		// The avatar row leaves out the creator: 3 members give 2 avatars here, 1 member gives
		// none in the next test.
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.photo_layout)).getChildCount());
		assertEquals("加入圈子", text(detail, R.id.in_bg));
		// the group's 8x8 cover (upload()) in place of the layout's 220x100 placeholder, itself a BitmapDrawable
		idleUntil(() -> ((BitmapDrawable) detail.findViewById(R.id.organ_photo).getBackground()).getBitmap().getWidth() == 8);
		assertTrue(text(detail, R.id.content).endsWith("..."));
		detail.findViewById(R.id.details).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// The popup shows the whole description behind three tabs.
		assertEquals("\t\t\t" + description, ((TextView) pop.getContentView().findViewById(R.id.pop)).getText().toString());
	}

	@Test
	public void joinAndLeaveFollowTheServer() throws Exception {
		User a = newUser(), b = newUser();
		double[] p = spot(a);
		int g = group(a, a.nickname + "入", 11, 500100, p[0], p[1]);
		OrganizationDetailActivity detail = openDetail(b, p, g);
		TextView button = (TextView) detail.findViewById(R.id.in_bg);
		ViewGroup avatars = (ViewGroup) detail.findViewById(R.id.photo_layout);
		assertEquals("加入圈子", button.getText().toString());
		assertEquals("圈子成员（1）", text(detail, R.id.number_people));
		// With the creator as the only member, the avatar strip is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.photoSLayout).getVisibility());
		button.performClick();
		// The label changes only after the server's reply. The count, the single avatar of b and
		// the server's joined flag for b must all follow it.
		idleUntil(() -> button.getText().toString().equals("退出圈子"));
		assertEquals("圈子成员（2）", text(detail, R.id.number_people));
		assertEquals(1, avatars.getChildCount());
		assertEquals(1, detail(b, g).getInt("joined"));
		// The creator receives a type 2 message whose typeId is the group and whose content names
		// b.
		JSONObject msg = api("/api/user/messages", "token", a.token, "type", "2", "start", "0", "pageCount", "10")
				.getJSONArray("messages").getJSONObject(0);
		assertEquals(g, msg.getInt("typeId"));
		assertTrue(msg.getString("content").contains(b.nickname));
		button.performClick();
		idleUntil(() -> button.getText().toString().equals("加入圈子"));
		assertEquals("圈子成员（1）", text(detail, R.id.number_people));
		assertEquals(0, avatars.getChildCount());
		assertEquals(0, detail(b, g).getInt("joined"));
		// joined meanwhile on another device: the refused join changes nothing on the screen
		api("/api/group/join", "token", b.token, "groupId", "" + g);
		Dialog before = ShadowDialog.getLatestDialog();
		button.performClick();
		// Waits until a new dialog has been shown and closed. The label and count must then stay
		// as they were.
		idleUntil(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("加入圈子", button.getText().toString());
		assertEquals("圈子成员（1）", text(detail, R.id.number_people));
	}

	@Test
	public void membersPanelListsCreatorThenMembersAndLoadsMore() throws Exception {
		User a = newUser();
		double[] p = spot(a);
		int g = group(a, a.nickname + "员", 11, 500100, p[0], p[1]);
		List<User> members = new ArrayList<User>();
		// With 11 joiners plus the creator the group has 12 members.
		for (int i = 0; i < 11; i++) {
			members.add(newUser());
			api("/api/group/join", "token", members.get(i).token, "groupId", "" + g);
		}
		OrganizationDetailActivity detail = openDetail(members.get(0), p, g);
		assertEquals("退出圈子", text(detail, R.id.in_bg));
		ListView panel = (ListView) detail.findViewById(R.id.avatar);
		// The first page has 11 rows: the creator in row 0 and the first 10 joiners.
		idleUntil(() -> rowsOf(panel).getCount() == 11);
		// Eleven members other than the creator still give only 5 avatars.
		assertEquals(5, ((ViewGroup) detail.findViewById(R.id.photo_layout)).getChildCount());
		detail.findViewById(R.id.photo_layout).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.nonactivity_layout).getVisibility());
		idleFor(500);
		// The panel slides in: after 500 ms of looper time the main view has scrolled sideways.
		assertTrue(detail.findViewById(R.id.mainView).getScrollX() > 0);
		assertEquals(a.nickname, text(panel, 0, R.id.name));
		assertEquals("参与者头像  （12）", text(panel, 0, R.id.count));
		assertEquals(members.get(0).nickname, text(panel, 1, R.id.name));
		footer(panel).performClick();
		idleFor(2000);
		// The second page adds members.get(10) as row 11. That page is short, so the footer hides.
		idleUntil(() -> rowsOf(panel).getCount() == 12);
		assertEquals(members.get(10).nickname, text(panel, 11, R.id.name));
		assertEquals(View.GONE, footer(panel).getVisibility());
		panel.performItemClick(null, 3, 0);
		// Position 3 is data row 2 because of the header row, which is members.get(1).
		assertEquals("" + members.get(1).id, next(detail, UserCenterActivity.class).getIntent().getStringExtra("id"));
		detail.findViewById(R.id.nonactivity_layout).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.nonactivity_layout).getVisibility());
	}

	@Test
	public void groupActivitiesSplitIntoUpcomingAndPast() throws Exception {
		User a = newUser(), b = newUser();
		double[] p = spot(a);
		int g = group(a, a.nickname + "动", 11, 500100, p[0], p[1]);
		// The activities start in 48, 24 and -30 hours and last 2 hours, so the -30 one ended 28
		// hours ago. The personal activity from createActivity belongs to no group and must show
		// in neither list.
		groupActivity(a, g, a.nickname + "后天", 48);
		groupActivity(a, g, a.nickname + "明天", 24);
		groupActivity(a, g, a.nickname + "昨天", -30);
		createActivity(a, a.nickname + "个人", 24, 10, "0");
		OrganizationDetailActivity detail = openDetail(b, p, g);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
		ListView upcoming = (ListView) pager.getChildAt(0).findViewById(R.id.organlist);
		ListView ended = (ListView) pager.getChildAt(1).findViewById(R.id.organlist);
		idleUntil(() -> rowsOf(upcoming) != null && rowsOf(ended) != null);
		// Upcoming rows are ordered by start, 明天 before 后天, although 后天 was created first.
		assertEquals(List.of(a.nickname + "明天", a.nickname + "后天"), texts(upcoming, R.id.address));
		assertEquals(a.nickname + "动", text(upcoming, 0, R.id.activity_name));
		assertEquals(List.of(a.nickname + "昨天"), texts(ended, R.id.address));
		detail.findViewById(R.id.Past).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.Pastcolor).getVisibility());
		ended.performItemClick(null, 1, 0);
		int past = api("/api/activity/list", "token", a.token, "condition", "GROUP", "groupId", "" + g, "happened", "1")
				.getJSONArray("data").getJSONObject(0).getJSONArray("activities").getJSONObject(0).getInt("id");
		// Position 1 is data row 0. Its id must equal the server's first activity of the group
		// with happened=1.
		assertEquals(past, next(detail, ActivityDetailsActivity.class).getIntent().getIntExtra("id", -1));
	}

	@Test
	public void creatorEditsTheGroup() throws Exception {
		User a = newUser();
		double[] p = spot(a);
		int g = group(a, a.nickname + "旧", 11, 500100, p[0], p[1]);
		// The old picKey is kept to prove later that the cover was replaced.
		String oldPic = detail(a, g).getString("picKey");
		OrganizationDetailActivity detail = openDetail(a, p, g);
		assertEquals("编辑圈子", text(detail, R.id.in_bg));
		detail.findViewById(R.id.in_bg).performClick();
		// The edit screen is started for a result. Its intent is kept so the result can be handed
		// back to the detail page at the end.
		Intent editing = shadowOf(detail).peekNextStartedActivityForResult().intent;
		UpdateOrgnizationActivtiy edit = next(detail, UpdateOrgnizationActivtiy.class);
		assertEquals(a.nickname + "旧", text(edit, R.id.orginNameEdit));
		assertEquals("解放碑", text(edit, R.id.originAddressTxt));
		assertEquals(a.nickname + "旧 的介绍", text(edit, R.id.originInfoText));
		edit.findViewById(R.id.creation_btn).performClick();
		// The prefilled form has no interest, so saving is refused with this toast.
		assertEquals("请关联兴趣！", ShadowToast.getTextOfLatestToast());
		// cover: a photo of the media store picked in the gallery, cropped 440x200 into the output file, then uploaded
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "cover.jpg");
		photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// A row in Robolectric's media store gives a content uri to return from the gallery pick.
		Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		edit.findViewById(R.id.cover_img).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertTrue(crop.getDataString().matches("file:///.*/cover[-0-9]*\\.jpg"));
		assertEquals(440, crop.getIntExtra("outputX", 0));
		assertEquals(200, crop.getIntExtra("outputY", 0));
		// The crop's output file is written at 440x200 before the crop result arrives. The test
		// then waits until the screen has removed that file.
		File cropped = png(new File("/sdcard/jinjin/temp.png"), 440, 200);
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(440, ((ImageView) edit.findViewById(R.id.cover_img)).getDrawable().getIntrinsicWidth());
		idleUntil(() -> !cropped.exists());
		// interests, region (city, then the map point) and description come back from their screens
		edit.findViewById(R.id.interestLayout).performClick();
		Intent interests = shadowOf(edit).getNextStartedActivity();
		assertEquals(2, interests.getIntExtra("tag", 0));
		// The interest screen is started with tag 2 and answers with result code 10001, id 43 and
		// name 编程.
		shadowOf(edit).receiveResult(interests, 10001, new Intent(interests).putExtra("id", "43").putExtra("name", "编程"));
		assertEquals("编程", text(edit, R.id.interestTxt));
		edit.findViewById(R.id.originMapBtn).performClick();
		// The region screen answers 10004 with province, city, area and address. The edit then
		// starts a map screen carrying 锦江区, and that screen's 10002 result sets the point address
		// and coordinates.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 10004, new Intent().putExtra("provinceId", 510000)
				.putExtra("cityId", 510100).putExtra("areaId", 510104).putExtra("address", "锦江区").putExtra("lat", 30.657689)
				.putExtra("lng", 104.080989));
		Intent map = shadowOf(edit).getNextStartedActivity();
		assertEquals("锦江区", map.getStringExtra("address"));
		shadowOf(edit).receiveResult(map, 10002,
				new Intent().putExtra("pointAddress", "锦江区春熙路").putExtra("addressLat", 30.6575).putExtra("addressLng", 104.081));
		assertEquals("锦江区春熙路", text(edit, R.id.originAddressTxt));
		edit.findViewById(R.id.originInfoLayout).performClick();
		Intent describe = shadowOf(edit).getNextStartedActivity();
		shadowOf(edit).receiveResult(describe, 10005, new Intent().putExtra("edit", "新的介绍"));
		((EditText) edit.findViewById(R.id.orginNameEdit)).setText(a.nickname + "新");
		edit.findViewById(R.id.creation_btn).performClick();
		idleUntil(edit::isFinishing);
		// Saving finishes the screen. The server must hold the new name, description, address,
		// area 510104 and picKey. The group must also be listed under interest 43 in city 510100.
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		JSONObject d = detail(a, g);
		assertEquals(a.nickname + "新", d.getString("name"));
		assertEquals("新的介绍", d.getString("description"));
		assertEquals("锦江区春熙路", d.getString("address"));
		assertEquals(510104, d.getInt("areaId"));
		assertFalse(oldPic.equals(d.getString("picKey")));
		assertTrue(api("/api/group/list", "token", a.token, "condition", "INTEREST", "interestIds", "43", "cityId", "510100")
				.getJSONArray("data").toString().contains(a.nickname + "新"));
		// Hands the edit's result code and intent back to the detail page, which must then show
		// the new name and description.
		shadowOf(detail).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idleUntil(() -> text(detail, R.id.top_content).equals(a.nickname + "新"));
		assertTrue(text(detail, R.id.content).contains("新的介绍"));
	}

	@Test
	public void organizationFragmentUnfoldsAnEntryAndFoldsBack() {
		// A bare FragmentActivity hosts the fragment; its list has 10 entries without any server
		// call.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		OrganizationFragment fragment = new OrganizationFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		idleFor(100);
		ListView list = (ListView) fragment.getView().findViewById(R.id.list_view);
		View details = fragment.getView().findViewById(R.id.details_layout);
		View interceptor = fragment.getView().findViewById(R.id.touch_interceptor_view);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(View.INVISIBLE, details.getVisibility());
		list.getChildAt(2).findViewById(R.id.organization_image).performClick();
		assertEquals(View.VISIBLE, details.getVisibility());
		// Right after the click the interceptor is clickable. Once the 500 ms unfold has run, the
		// details are at full scale and it is no longer clickable.
		assertTrue(interceptor.isClickable());
		idleFor(500);
		assertEquals(1f, details.getScaleX(), 1e-3);
		assertFalse(interceptor.isClickable());
		assertEquals(R.drawable.fv_face2,
				shadowOf(fragment.getView().findViewById(R.id.details_image).getBackground()).getCreatedFromResId());
		// With an entry unfolded, back returns false and starts folding. After the fold, back
		// returns true.
		assertFalse(fragment.onBackPressed());
		idleFor(500);
		assertEquals(View.INVISIBLE, details.getVisibility());
		assertTrue(fragment.onBackPressed());
	}

	// ---- helpers

	/** u's group at the place given (渝中区 or 锦江区) with one interest; returns its id. */
	private static int group(User u, String name, int interest, int city, double lat, double lng) throws Exception {
		// provinceId is the city rounded down to 10000s, so 510100 gives 510000 and 500100 gives
		// 500000. The area is 500103 for city 500100 and 510104 for any other city.
		JSONObject r = api("/api/group/create", "token", u.token, "name", name, "description", name + " 的介绍", "picKey", upload(u),
				"interestIds", "" + interest, "provinceId", "" + city / 10000 * 10000, "cityId", "" + city, "areaId",
				"" + (city == 500100 ? 500103 : 510104), "address", "解放碑", "addressLat", "" + lat, "addressLng", "" + lng);
		assertEquals(r.toString(), "success", r.getString("status"));
		JSONArray groups = api("/api/activity/user-groups", "token", u.token).getJSONArray("groups");
		// The new id is taken from the last entry of the user's group list, so this relies on that
		// list ending with the newest group.
		return groups.getJSONObject(groups.length() - 1).getInt("id");
	}

	/** u's activity of group g starting in startHours hours for 2 hours. */
	private static void groupActivity(User u, int g, String name, int startHours) {
		// Epoch seconds: startHours 24 gives now + 86400, and the end is 7200 s (2 hours) later.
		// Type 1 with typeId g ties the activity to the group.
		long start = System.currentTimeMillis() / 1000 + startHours * 3600L;
		assertTrue(api("/api/activity/create", "token", u.token, "name", name, "description", name, "type", "1", "typeId", "" + g,
				"provinceId", "500000", "cityId", "500100", "areaId", "500103", "address", "解放碑", "addressLat", "29.5567",
				"addressLng", "106.5773", "timeStart", "" + start, "timeEnd", "" + (start + 7200), "fee", "0", "maxJoiners", "10",
				"interestIds", "11", "refundType", "1", "picKeys", "").toString().contains("success"));
	}

	private static JSONObject detail(User u, int g) throws Exception {
		// The detail is read as u sees it, so fields such as joined refer to u.
		return api("/api/group/detail", "token", u.token, "groupId", "" + g).getJSONObject("detail");
	}

	/** A place in Chongqing of u's own, where nobody else's group is. */
	private static double[] spot(User u) {
		// User id 42, for example, gives latitude 29.3042 at longitude 106.30, a point different
		// for each user and away from the fixed group point used above.
		return new double[] { 29.30 + u.id * 0.0001, 106.30 };
	}

	/** Logs u in, located at p, and opens the 圈子 tab. */
	private MainActivity tab(User u, double[] p) {
		MainActivity main = login(u);
		// The position is committed synchronously before the tab is clicked, so the tab's first
		// load already uses p.
		AppConfig.jPushfs.edit().putString("lat", "" + p[0]).putString("lng", "" + p[1]).commit();
		main.findViewById(R.id.tabOrganizationBtn).performClick();
		idleUntil(() -> page(main, 0) != null && page(main, 0).getView() != null);
		return main;
	}

	/** Logs viewer in at p, where group g is the nearest, and opens g from the 圈子 tab. */
	private OrganizationDetailActivity openDetail(User viewer, double[] p, int g) {
		MainActivity main = tab(viewer, p);
		idleUntil(() -> rows(list(main, 0)).size() > 0);
		// Position 1 is the first data row, the nearest group, which must be g.
		list(main, 0).performItemClick(null, 1, 0);
		OrganizationDetailActivity detail = next(main, OrganizationDetailActivity.class);
		assertEquals("" + g, detail.getIntent().getStringExtra("id"));
		// The detail counts as loaded once the members panel has an adapter.
		idleUntil(() -> rowsOf((ListView) detail.findViewById(R.id.avatar)) != null);
		return detail;
	}

	private static Fragment page(MainActivity main, int i) {
		FragmentOrganization fo = (FragmentOrganization) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
		// Pages are found by the tag FragmentPagerAdapter gives them: "android:switcher:", the
		// pager id and the page index.
		return fo.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
	}

	private static ListView list(MainActivity main, int i) {
		return (ListView) page(main, i).getView().findViewById(R.id.mytab_contre_list);
	}

	private static ListAdapter rowsOf(ListView list) {
		ListAdapter a = list.getAdapter();
		// Unwrapping the header adapter makes counts and indexes cover data rows only.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The text of view id in data row i as the list draws it. */
	private static String text(ListView list, int i, int id) {
		// A fresh view is built with no convertView, so it shows the current data whether or not
		// the list has laid out.
		return ((TextView) rowsOf(list).getView(i, null, list).findViewById(id)).getText().toString();
	}

	private static List<String> texts(ListView list, int id) {
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < rowsOf(list).getCount(); i++) {
			all.add(text(list, i, id));
		}
		return all;
	}

	private static List<String> rows(ListView list) {
		return texts(list, R.id.organization_name);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The list's "加载更多" footer. */
	private static TextView footer(ListView list) {
		// Uses the unwrapped adapter, so the last item is the footer: a group whose first child is
		// the text.
		return (TextView) ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the drawer's animation run, drawing the window frame by frame. */
	private static void frames(Activity a) {
		// Sixty steps of 20 ms give 1.2 s of looper time, and each step draws the window into a
		// 480x800 bitmap.
		Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 60; i++) {
			idleFor(20);
			a.getWindow().getDecorView().draw(new Canvas(bm));
		}
	}
}
