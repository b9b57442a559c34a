/*
 * Robolectric tests of the activity detail screen and the screens it opens. They cover its header
 * texts and cut description, the paged joiners panel, the join and leave popups, paged and
 * refreshed comments, sending comments with pictures, the paged album grid, a joiner's page and
 * guest book, the address map and sharing. Each test builds users, activities, joins and comments
 * through api and opens the screen with open or show. It then drives the screen with clicks,
 * synthetic drags and looper time, checking texts and the server's state.
 */
package com.dormeto.androidjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.dormeto.androidjj.activity.*;
import com.dormeto.androidjj.widget.CircleImageDrawable;
import com.dormeto.androidjj.widget.pulllist.PullToRefreshGridView;

import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ActivityDetailTest extends JobTestBase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of the views ids, joined by "|". */
	private static String texts(Activity a, int... ids) {
		// Separator only between texts: two views reading "a" and "b" give "a|b".
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() == 0 ? "" : "|").append(text(a, id));
		return b.toString();
	}

	/** Text of view id in item pos of a list or grid (a list's own header is item 0). */
	private static String row(AdapterView<?> l, int pos, int id) {
		// Builds a fresh row through the adapter, so it reads rows even when they are off screen.
		return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(id)).getText().toString();
	}

	private static int rows(ListView l) {
		// Data rows only, or -1 before any adapter, so wait conditions don't fail early; 10
		// comments under one header and one footer give 12 - 1 - 1 = 10.
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	private static int children(Activity a, int id) {
		return ((ViewGroup) a.findViewById(id)).getChildCount();
	}

	private static void later(long ms) {
		// Advances the main looper's clock by ms, running tasks that fall due.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Taps the "加载更多" footer of a PullRefreshListView and lets its 2 s delay pass. */
	private static void loadMore(ListView l) {
		((ViewGroup) l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l)).getChildAt(0).performClick();
		later(2100);
	}

	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// Down, a move a tenth of the way, a move to the end, then up there: 0 to 400 gives 0, 40,
		// 400, 400, with events 50 ms apart at x 100.
		float[] ys = { fromY, fromY + (toY - fromY) / 10, toY, toY };
		int[] acts = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, acts[i], 100, ys[i], 0));
	}

	private static void comment(User u, int act, String content) {
		// A text comment with no images.
		api("/api/activity/publish-comment", "token", u.token, "activityId", "" + act, "content", content, "imageIds", "");
	}

	private static JSONObject detail(User u, int act) {
		return api("/api/activity/detail", "token", u.token, "activityId", "" + act);
	}

	/** Logs viewer in, then starts the detail screen with the intent the activity list sends. */
	private ActivityDetailsActivity open(User viewer, int act) {
		login(viewer);
		return show(act);
	}

	private ActivityDetailsActivity show(int act) {
		ActivityDetailsActivity d = Robolectric.buildActivity(ActivityDetailsActivity.class,
				new Intent(app, ActivityDetailsActivity.class).putExtra("id", act)).setup().get();
		// Waits until the description text and the joiners panel's adapter are both in place.
		idleUntil(() -> text(d, R.id.activity_content).length() > 0 && ((ListView) d.findViewById(R.id.avatar)).getAdapter() != null);
		return d;
	}

	@Test
	public void listRowOpensDetailWithCreatorJoinersCommentsAndDescription() throws Exception {
		User owner = newUser(), viewer = newUser(), other = newUser();
		// A profile picture for the owner, so the creator photo turns into a CircleImageDrawable.
		api("/api/user/update", "token", owner.token, "picKey", upload(owner));
		// Long enough that the description row must shorten it.
		String name = "爬山" + owner.id + "：周末一起去南山，山顶看重庆夜景，记得带水和外套。路线约八公里，适合新手，集合后统一出发，结束后一起吃火锅。";
		String desc = name + " 的介绍";
		int act = createActivity(owner, name, 24, 5, "30");
		join(viewer, act);
		join(other, act);
		for (int i = 0; i < 4; i++)
			comment(other, act, "评论" + i);
		MainActivity main = login(viewer);
		ListView list = (ListView) main.findViewById(R.id.activePageListView); // 已报名, the first page
		idleUntil(() -> rows(list) == 1);
		// Position 1, because position 0 is the list's header row.
		list.performItemClick(null, 1, 0);
		ActivityDetailsActivity d = next(main, ActivityDetailsActivity.class);
		idleUntil(() -> ((ImageView) d.findViewById(R.id.my_photo)).getDrawable() instanceof CircleImageDrawable);
		// Viewer and other have joined, so the button reads 2 of 5 and the panel count is 2; four
		// comments were posted.
		assertEquals(name + "|解放碑|￥30|" + owner.nickname + "|我要退出（2/5)|参与者头像（2）|活动评论（4）", texts(d,
				R.id.activity_content, R.id.map, R.id.fee, R.id.creation_name, R.id.join_textview, R.id.imageCnt, R.id.commentCntText));
		// Start and end, each as a ten-character date and HH:MM, separated by four spaces.
		assertTrue(text(d, R.id.time), text(d, R.id.time).matches("活动时间：[-0-9]{10} \\d\\d:\\d\\d    [-0-9]{10} \\d\\d:\\d\\d"));
		TextView creator = (TextView) d.findViewById(R.id.creation_name);
		// Index 2 is the right compound drawable: the personal icon here, the organization icon
		// for a group's activity.
		assertEquals(R.drawable.my_personal_icon_nor, shadowOf(creator.getCompoundDrawables()[2]).getCreatedFromResId());
		assertEquals(2, children(d, R.id.photo_layout));
		ListView comments = (ListView) d.findViewById(R.id.commentlist);
		// Only three of the four comments show, newest first, below the description row at
		// position 0.
		assertEquals(3, rows(comments));
		assertEquals("评论3", row(comments, 1, R.id.content));

		later(200);
		String cut = row(comments, 0, R.id.content);
		String full = "活动详情：" + desc;
		// For a 20-character cut, the first 17 characters of full plus "...".
		assertTrue(cut, cut.length() < full.length() && cut.equals(full.substring(0, cut.length() - 3) + "..."));
		d.findViewById(R.id.details).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// The popup shows the whole description after three tabs.
		assertEquals("\t\t\t" + desc, ((TextView) pop.getContentView().findViewById(R.id.pop)).getText().toString());

		// a group's activity: the group's name and icon; a short description is shown whole
		int group = createGroup(owner, "山友会" + owner.id);
		long start = System.currentTimeMillis() / 1000 + 86400;
		api("/api/activity/create", "token", owner.token, "name", "夜跑", "description", "夜跑的介绍", "type", "1", "typeId", "" + group,
				"provinceId", "500000", "cityId", "500100", "areaId", "500103", "address", "解放碑", "addressLat", "29.5567",
				"addressLng", "106.5773", "timeStart", "" + start, "timeEnd", "" + (start + 7200), "fee", "0", "maxJoiners", "5",
				"interestIds", "11", "refundType", "1", "picKeys", "");
		// The group's activity, found through the group listing and opened while the viewer is
		// still logged in.
		ActivityDetailsActivity g = show(api("/api/activity/list", "token", owner.token, "condition", "GROUP", "groupId", "" + group,
				"happened", "0", "start", "0", "pageCount", "1").getJSONArray("data").getJSONObject(0).getJSONArray("activities")
				.getJSONObject(0).getInt("id"));
		creator = (TextView) g.findViewById(R.id.creation_name);
		assertEquals("山友会" + owner.id, creator.getText().toString());
		assertEquals(R.drawable.my_organization_icon_nor, shadowOf(creator.getCompoundDrawables()[2]).getCreatedFromResId());
		later(200);
		assertEquals("活动详情：夜跑的介绍", row((ListView) g.findViewById(R.id.commentlist), 0, R.id.content));
		assertEquals(View.GONE, g.findViewById(R.id.details).getVisibility());
	}

	@Test
	public void avatarsOpenPanelWithCreatorFirstAndPagedJoiners() throws Exception {
		User owner = newUser();
		// Room for 20, and 11 users join.
		int act = createActivity(owner, "读书会" + owner.id, 24, 20, "0");
		List<User> joiners = new ArrayList<User>();
		for (int i = 0; i < 11; i++) {
			joiners.add(newUser());
			join(joiners.get(i), act);
		}
		ActivityDetailsActivity d = open(joiners.get(0), act);
		// The avatar strip shows 6 of the 11 joiners.
		assertEquals(6, children(d, R.id.photo_layout));
		d.findViewById(R.id.photo_layout).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.nonactivity_layout).getVisibility());
		ListView panel = (ListView) d.findViewById(R.id.avatar);
		// First page of 11 rows: the creator at position 1, whose row carries the joiner count,
		// then the first 10 joiners.
		assertEquals(11, rows(panel));
		assertEquals(owner.nickname, row(panel, 1, R.id.name));
		assertEquals("参与者头像  （11）", row(panel, 1, R.id.count));
		assertEquals(joiners.get(0).nickname, row(panel, 2, R.id.name));
		// The second page adds the eleventh joiner at position 12.
		loadMore(panel);
		idleUntil(() -> rows(panel) == 12);
		assertEquals(joiners.get(10).nickname, row(panel, 12, R.id.name));

		// Position 3 is the second joiner, after the creator and the first joiner.
		panel.performItemClick(null, 3, 0);
		UserCenterActivity uc = next(d, UserCenterActivity.class);
		idleUntil(() -> text(uc, R.id.nickname).equals("用户名：\t" + joiners.get(1).nickname));
		// Tapping the overlay hides the panel again.
		d.findViewById(R.id.nonactivity_layout).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.nonactivity_layout).getVisibility());
	}

	@Test
	public void joinPopupGetsCaptchaAndJoinsAndFullActivityShowsMsg() throws Exception {
		User owner = newUser(), viewer = newUser(), filler = newUser();
		int free = createActivity(owner, "桌游" + owner.id, 24, 2, "0");
		ActivityDetailsActivity d = open(viewer, free);
		assertEquals("我要参加（0/2)", text(d, R.id.join_textview));
		d.findViewById(R.id.join_textview).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertEquals(AppConfig.screenHeight * 3 / 5, pop.getHeight()); // joinfreepop
		View v = pop.getContentView();
		assertTrue(((TextView) v.findViewById(R.id.phone)).getText().toString().contains(viewer.mobile));
		TextView verify = (TextView) v.findViewById(R.id.pay_button_verify);
		int sent = smsCount(viewer.mobile); // newUser() had one sent already
		verify.performClick();
		idleUntil(() -> smsCount(viewer.mobile) == sent + 1);
		// The countdown starts at 60, is at 59 after one second, and gives back the label and
		// clickability after 60 seconds in all.
		assertEquals("60秒重试", verify.getText().toString());
		assertFalse(verify.isClickable());
		later(1000);
		assertEquals("59秒重试", verify.getText().toString());
		later(59000);
		assertEquals("获取验证", verify.getText().toString());
		assertTrue(verify.isClickable());
		v.findViewById(R.id.make_sure).performClick(); // no code typed: not joined
		// The popup closes even though the server then refuses the empty code.
		assertFalse(pop.isShowing());
		idleUntil(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我要参加（0/2)", text(d, R.id.join_textview));
		d.findViewById(R.id.join_textview).performClick();
		v = shadowOf(app).getLatestPopupWindow().getContentView();
		((EditText) v.findViewById(R.id.auth_code)).setText(smsCode(viewer.mobile));
		v.findViewById(R.id.make_sure).performClick();
		idleUntil(() -> texts(d, R.id.join_textview, R.id.imageCnt).equals("我要退出（1/2)|参与者头像（1）"));
		assertEquals(1, children(d, R.id.photo_layout));
		assertEquals(1, detail(viewer, free).getJSONObject("detail").getInt("joined"));

		// paid (joinpop) and already full: the server's msg, nothing joined
		int paid = createActivity(owner, "游艇" + owner.id, 24, 1, "50");
		// filler takes the only place.
		join(filler, paid);
		ActivityDetailsActivity p = show(paid);
		assertEquals("我要参加（1/1)", text(p, R.id.join_textview));
		p.findViewById(R.id.join_textview).performClick();
		pop = shadowOf(app).getLatestPopupWindow();
		// The paid popup is taller: four fifths of the screen against three fifths.
		assertEquals(AppConfig.screenHeight * 4 / 5, pop.getHeight());
		pop.getContentView().findViewById(R.id.make_sure).performClick();
		idleUntil(() -> "报名人数已满".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我要参加（1/1)", text(p, R.id.join_textview));
		assertEquals(0, detail(viewer, paid).getJSONObject("detail").getInt("joined"));
	}

	@Test
	public void leaveGivesBackCountAndAvatarAndFailureShowsMsg() throws Exception {
		User owner = newUser(), viewer = newUser(), other = newUser();
		int act = createActivity(owner, "骑行" + owner.id, 24, 5, "0");
		join(other, act);
		join(viewer, act);
		ActivityDetailsActivity d = open(viewer, act);
		assertEquals("我要退出（2/5)", text(d, R.id.join_textview));
		api("/api/activity/exit", "token", viewer.token, "activityId", "" + act); // left on another device
		// The screen still shows joined, so the tap tries to leave, gets the server's refusal and
		// leaves the text as it was.
		d.findViewById(R.id.join_textview).performClick();
		idleUntil(() -> "你未报名该活动".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我要退出（2/5)", text(d, R.id.join_textview));

		// Joined again on the server, so the next leave succeeds: counts drop to 1, and only the
		// other user stays in the strip and in the panel, at position 2 after the creator.
		join(viewer, act);
		d.findViewById(R.id.join_textview).performClick();
		idleUntil(() -> texts(d, R.id.join_textview, R.id.imageCnt).equals("我要参加（1/5)|参与者头像（1）"));
		assertEquals(1, children(d, R.id.photo_layout));
		ListView panel = (ListView) d.findViewById(R.id.avatar);
		assertEquals(2, rows(panel));
		assertEquals(other.nickname, row(panel, 2, R.id.name));
		// The server agrees: viewer not joined and one joiner left.
		JSONObject s = detail(viewer, act);
		assertEquals(0, s.getJSONObject("detail").getInt("joined"));
		assertEquals(1, s.getInt("joinerCnt"));
	}

	@Test
	public void moreCommentsPagesRefreshesAddsAndBackReloadsDetail() throws Exception {
		User owner = newUser(), viewer = newUser();
		int act = createActivity(owner, "观影" + owner.id, 24, 5, "0");
		// 12 comments, more than one page of 10.
		for (int i = 0; i < 12; i++)
			comment(owner, act, "评论" + i);
		ActivityDetailsActivity d = open(viewer, act);
		assertEquals("活动评论（12）", text(d, R.id.commentCntText));
		d.findViewById(R.id.morecomment).performClick();
		CommentlistActivity cl = next(d, CommentlistActivity.class);
		ListView list = (ListView) cl.findViewById(R.id.commentlistview);
		idleUntil(() -> rows(list) == 10);
		// Newest first on the first page.
		assertEquals("评论11", row(list, 1, R.id.content));
		assertEquals(owner.nickname, row(list, 1, R.id.nickname));
		// The second page brings the remaining two, ending with the oldest at position 12.
		loadMore(list);
		idleUntil(() -> rows(list) == 12);
		assertEquals("评论0", row(list, 12, R.id.content));

		comment(owner, act, "新评论");
		// Drag down 400 px on the list: the header grows by (int)(40 / 1.8) = 22 and then
		// (int)(360 / 1.8) = 200, 222 px in all, past 60 dp at densities below 3.7; the refresh
		// then reloads only the first page, with the new comment on top.
		drag(list, 0, 400);
		later(2100);
		idleUntil(() -> rows(list) == 10 && row(list, 1, R.id.content).equals("新评论"));
		cl.findViewById(R.id.addcomment).performClick();
		SendCommentActivity sc = next(cl, SendCommentActivity.class);
		((EditText) sc.findViewById(R.id.content)).setText("我也来");
		sc.findViewById(R.id.top_share).performClick();
		idleUntil(sc::isFinishing);
		// The sender's result is handed back by hand, and the list reloads with the new comment
		// first.
		shadowOf(cl).receiveResult(sc.getIntent(), shadowOf(sc).getResultCode(), shadowOf(sc).getResultIntent());
		idleUntil(() -> row(list, 1, R.id.content).equals("我也来"));

		cl.findViewById(R.id.top_back).performClick();
		assertTrue(cl.isFinishing());
		// Back returns code 101, and on receiving it the detail screen reloads its count: 12 + 2 =
		// 14.
		assertEquals(101, shadowOf(cl).getResultCode());
		shadowOf(d).receiveResult(cl.getIntent(), 101, shadowOf(cl).getResultIntent());
		idleUntil(() -> text(d, R.id.commentCntText).equals("活动评论（14）"));
		assertEquals("我也来", row((ListView) d.findViewById(R.id.commentlist), 1, R.id.content));
	}

	/** Taps the grid's add cell, then hands back a new PNG the way the gallery does. */
	private static void pick(Activity sc, AdapterView<?> grid) throws Exception {
		// The last grid item is the add cell, which starts a pick.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		Intent pickIntent = shadowOf(sc).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
		// A new 16 by 16 PNG under DCIM, named by nanoTime so each pick is a different file.
		File f = png(new File(Environment.getExternalStorageDirectory(), "DCIM/p" + System.nanoTime() + ".png"), 16, 16);
		shadowOf(sc).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(picked(f)));
	}

	@Test
	public void commentWithGalleryPicturesIsSentAndReachesAlbum() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each upload's reply is queued before the next step
		User owner = newUser(), viewer = newUser();
		int act = createActivity(owner, "露营" + owner.id, 24, 5, "0");
		ActivityDetailsActivity d = open(viewer, act);
		ListView comments = (ListView) d.findViewById(R.id.commentlist);
		// The comment button sits in the comment list's last row.
		comments.getAdapter().getView(comments.getAdapter().getCount() - 1, null, comments).findViewById(R.id.comment).performClick();
		SendCommentActivity sc = next(d, SendCommentActivity.class);
		sc.findViewById(R.id.top_share).performClick();
		// Sending with no text shows the toast.
		idleUntil(() -> "请输入评论内容".equals(ShadowToast.getTextOfLatestToast()));

		AdapterView<?> grid = (AdapterView<?>) sc.findViewById(R.id.commentgridview);
		pick(sc, grid);
		sc.findViewById(R.id.top_share).performClick(); // before the upload's reply
		assertEquals("图片未上传完成，请重试！", ShadowToast.getTextOfLatestToast());
		// Lets the first upload's reply land before the second pick.
		ShadowLooper.idleMainLooper();
		pick(sc, grid);
		ShadowLooper.idleMainLooper();
		// Two pictures plus the add cell.
		assertEquals(3, grid.getAdapter().getCount());
		// Deletes the second picture after confirming, leaving one picture and the add cell.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.shanchu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(2, grid.getAdapter().getCount());
		((EditText) sc.findViewById(R.id.content)).setText("营地很棒");
		sc.findViewById(R.id.top_share).performClick();
		idleUntil(sc::isFinishing);
		assertEquals(101, shadowOf(sc).getResultCode());
		JSONObject c = api("/api/activity/comments", "token", viewer.token, "activityId", "" + act, "start", "0", "pageCount", "10")
				.getJSONArray("data").getJSONObject(0);
		assertEquals("营地很棒", c.getString("content"));
		// Exactly one picture key, since the pattern allows no comma.
		assertTrue(c.getString("picKeys"), c.getString("picKeys").matches("[^,]+"));

		shadowOf(d).receiveResult(sc.getIntent(), 101, shadowOf(sc).getResultIntent());
		// Receiving code 101 reloads the comment and album counts.
		idleUntil(() -> texts(d, R.id.commentCntText, R.id.activity_photo).equals("活动评论（1）|活动相册（1）"));
		assertEquals("营地很棒", row(comments, 1, R.id.content));
	}

	@Test
	public void albumPagesByTwelveWithAuthorsAndOpensViewerAtPicture() throws Exception {
		User owner = newUser(), viewer = newUser();
		// 13 uploads as one comma-separated list, so one comment carries all of them.
		StringBuilder keys = new StringBuilder(upload(owner));
		for (int i = 1; i < 13; i++)
			keys.append(',').append(upload(owner));
		int act = createActivity(owner, "摄影展" + owner.id, 24, 5, "0");
		api("/api/activity/publish-comment", "token", owner.token, "activityId", "" + act, "content", "照片", "imageIds", keys.toString());
		ActivityDetailsActivity d = open(viewer, act);
		assertEquals("活动相册（13）", text(d, R.id.activity_photo));
		d.findViewById(R.id.activity_photo).performClick();
		PhotoActivity album = next(d, PhotoActivity.class);
		PullToRefreshGridView ptr = (PullToRefreshGridView) album.findViewById(R.id.photo);
		AdapterView<?> photos = ptr.getRefreshableView();
		// The first page holds 12 of the 13 pictures.
		idleUntil(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 12);
		assertEquals("by: " + owner.nickname, row(photos, 0, R.id.photoname));
		// Scrolls to the last cell so the grid can report itself ready for a pull at the end.
		photos.setSelection(11);
		later(100);
		// Up from 400 to 0: if the touch slop is under 40, the 40 px first move takes the footer
		// and sets downY to 360. The next move gives |0 - 360| / 2 = 180 px, over 60 dp below
		// density 3, and the release leads to the thirteenth picture loading.
		drag(ptr, 400, 0);
		idleUntil(() -> photos.getAdapter().getCount() == 13);

		// Position 12 is the thirteenth picture, so the viewer opens at 13 of 13 with all 13 urls.
		photos.performItemClick(null, 12, 12);
		ImageBrowerActivity big = next(album, ImageBrowerActivity.class);
		assertEquals("13/13", text(big, R.id.top_content));
		assertEquals(13, big.getIntent().getStringArrayListExtra("urls").size());
	}

	@Test
	public void userPageShowsProfileAndGuestBookSendsMessage() throws Exception {
		User owner = newUser(), viewer = newUser(), joiner = newUser();
		String pic = upload(joiner);
		// A picture, sex "2", age 25, a signature and two interest ids for the joiner's profile.
		api("/api/user/update", "token", joiner.token, "picKey", pic, "sex", "2", "age", "25", "signature", "爱爬山", "interestIds", "11,21");
		int act = createActivity(owner, "徒步" + owner.id, 24, 5, "0");
		join(joiner, act);
		ActivityDetailsActivity d = open(viewer, act);
		((ViewGroup) d.findViewById(R.id.photo_layout)).getChildAt(0).performClick();
		UserCenterActivity uc = next(d, UserCenterActivity.class);
		ImageView avatar = (ImageView) uc.findViewById(R.id.user_center_img);
		idleUntil(() -> avatar.getDrawable() instanceof CircleImageDrawable);
		assertTrue(uc.findViewById(R.id.user_center_background).getBackground() instanceof BitmapDrawable);
		assertEquals("用户名：\t" + joiner.nickname + "|性别：\t女|年龄：\t25|个性签名：\t爱爬山",
				texts(uc, R.id.nickname, R.id.sex, R.id.age, R.id.signature));
		ViewGroup label = (ViewGroup) uc.findViewById(R.id.label);
		// One label per interest id given above.
		assertEquals(2, label.getChildCount());
		assertEquals("摄影", ((TextView) label.getChildAt(1)).getText().toString());
		avatar.performClick();
		ImageBrowerActivity big = next(uc, ImageBrowerActivity.class);
		// Tapping the avatar opens the viewer on the joiner's picture key.
		assertTrue(big.getIntent().getStringArrayListExtra("urls").get(0).endsWith("/image/get/" + pic));

		uc.findViewById(R.id.news).performClick();
		GuestBookActivity gb = next(uc, GuestBookActivity.class);
		gb.findViewById(R.id.top_share).performClick();
		// An empty message is refused and the screen stays.
		idleUntil(() -> "留言内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(gb.isFinishing());
		((EditText) gb.findViewById(R.id.content)).setText("你好，一起去吗");
		gb.findViewById(R.id.top_share).performClick();
		idleUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(gb.isFinishing());
		// The joiner's newest type 1 message comes from the viewer and carries the text.
		JSONObject m = api("/api/user/messages", "token", joiner.token, "type", "1", "start", "0", "pageCount", "10")
				.getJSONArray("messages").getJSONObject(0);
		assertEquals(viewer.id, m.getInt("typeId"));
		assertTrue(m.getString("content"), m.getString("content").contains("你好，一起去吗"));
	}

	@Test
	public void addressOpensMapAtPointAndShareHandsTitleTextLink() throws Exception {
		User owner = newUser(), viewer = newUser();
		ActivityDetailsActivity d = open(viewer, createActivity(owner, "茶会" + owner.id, 24, 5, "0"));
		d.findViewById(R.id.map).performClick();
		AddressMapActivity map = next(d, AddressMapActivity.class);
		// The map screen titles itself with the address and centers its camera and marker on the
		// activity's coordinates.
		assertEquals("解放碑", text(map, R.id.top_content));
		AMap m = ((MapView) map.findViewById(R.id.map)).getMap();
		assertEquals(29.5567, m.getCameraPosition().target.latitude, 1e-5);
		assertEquals(106.5773, m.getCameraPosition().target.longitude, 1e-5);
		assertEquals("解放碑", m.getMapScreenMarkers().get(0).getTitle());

		later(200);
		d.findViewById(R.id.top_share).performClick();
		// Sharing goes through a chooser wrapping a send intent; its subject is the name, and its
		// text joins the name, the description line and a link with newlines.
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("茶会" + owner.id, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("茶会" + owner.id + "\n活动详情：茶会" + owner.id + " 的介绍\nhttp://www.baidu.com", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
