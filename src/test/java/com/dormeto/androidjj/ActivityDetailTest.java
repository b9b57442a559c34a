package com.dormeto.androidjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormeto.androidjj.activity.ActivityDetailsActivity;
import com.dormeto.androidjj.activity.AddressMapActivity;
import com.dormeto.androidjj.activity.CommentlistActivity;
import com.dormeto.androidjj.activity.GuestBookActivity;
import com.dormeto.androidjj.activity.ImageBrowerActivity;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.activity.PhotoActivity;
import com.dormeto.androidjj.activity.SendCommentActivity;
import com.dormeto.androidjj.activity.UserCenterActivity;
import com.dormeto.androidjj.widget.CircleImageDrawable;
import com.dormeto.androidjj.widget.pulllist.PullToRefreshGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ActivityDetailTest extends JobTestBase {

	/** The gallery's MediaStore: content://media/external/images/media/N has DATA = the N-th file written. */
	public static class Gallery extends ContentProvider {
		static final List<String> files = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { files.get(Integer.parseInt(uri.getLastPathSegment())) });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Text of view id in row pos of a list with headers (the header is row 0). */
	private static String row(ListView l, int pos, int id) {
		return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(id)).getText().toString();
	}

	private static int rows(ListView l) {
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** Taps the "加载更多" footer of a PullRefreshListView and lets its 2 s delay pass. */
	private static void loadMore(ListView l) {
		ViewGroup footer = (ViewGroup) l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l);
		footer.getChildAt(0).performClick();
		later(2100);
	}

	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { fromY, fromY + (toY - fromY) / 10, toY, toY };
		int[] acts = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, acts[i], 100, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	private static void later(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private static void join(User u, int act) {
		api("/api/activity/join", "token", u.token, "activityId", "" + act);
	}

	private static JSONObject detail(User u, int act) {
		return api("/api/activity/detail", "token", u.token, "activityId", "" + act);
	}

	/** u's personal activity tomorrow in 渝中区 (5 places, free) with the given fields changed; returns its id. */
	private static int newAct(User u, String name, String... more) throws Exception {
		long start = System.currentTimeMillis() / 1000 + 86400;
		Map<String, String> p = new LinkedHashMap<String, String>();
		String[] kv = { "token", u.token, "name", name, "description", name + " 的介绍", "type", "2", "provinceId", "500000",
				"cityId", "500100", "areaId", "500103", "address", "解放碑", "addressLat", "29.5567", "addressLng", "106.5773",
				"timeStart", "" + start, "timeEnd", "" + (start + 7200), "fee", "0", "maxJoiners", "5", "interestIds", "11",
				"refundType", "1", "picKeys", "" };
		for (String[] a : new String[][] { kv, more })
			for (int i = 0; i < a.length; i += 2)
				p.put(a[i], a[i + 1]);
		List<String> all = new ArrayList<String>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			all.add(e.getKey());
			all.add(e.getValue());
		}
		JSONObject r = api("/api/activity/create", all.toArray(new String[0]));
		assertEquals(r.toString(), "success", r.getString("status"));
		JSONArray days = api("/api/activity/list", "token", u.token, "condition", "CREATE", "happened", "0", "start", "0",
				"pageCount", "1000").getJSONArray("data");
		for (int i = 0; i < days.length(); i++)
			for (int j = 0; j < days.getJSONObject(i).getJSONArray("activities").length(); j++)
				if (days.getJSONObject(i).getJSONArray("activities").getJSONObject(j).getString("name").equals(name))
					return days.getJSONObject(i).getJSONArray("activities").getJSONObject(j).getInt("id");
		throw new AssertionError(name);
	}

	/** Logs viewer in, then starts the detail screen with the intent the activity list sends. */
	private ActivityDetailsActivity open(User viewer, int act) {
		login(viewer);
		return show(act);
	}

	private ActivityDetailsActivity show(int act) {
		ActivityDetailsActivity d = Robolectric.buildActivity(ActivityDetailsActivity.class,
				new Intent(app, ActivityDetailsActivity.class).putExtra("id", act)).setup().get();
		idleUntil(() -> text(d, R.id.activity_content).length() > 0 && ((ListView) d.findViewById(R.id.avatar)).getAdapter() != null);
		return d;
	}

	@Test
	public void listRowOpensDetailWithCreatorJoinersCommentsAndDescription() throws Exception {
		User owner = newUser(), viewer = newUser(), other = newUser();
		api("/api/user/update", "token", owner.token, "picKey", upload(owner));
		String desc = "周末一起去南山爬山，山顶看重庆夜景，记得带水和外套。"+ "路线约八公里，适合新手，集合后统一出发，结束后可以一起吃火锅。";
		desc = desc + desc + desc;
		int act = newAct(owner, "爬山" + owner.id, "description", desc, "fee", "30");
		join(viewer, act);
		join(other, act);
		for (int i = 0; i < 4; i++)
			api("/api/activity/publish-comment", "token", other.token, "activityId", "" + act, "content", "评论" + i, "imageIds", "");
		MainActivity main = login(viewer);
		ListView list = (ListView) main.findViewById(R.id.activePageListView);
		idleUntil(() -> rows(list) == 1);
		list.performItemClick(null, 1, 0);
		ActivityDetailsActivity d = next(main, ActivityDetailsActivity.class);
		idleUntil(() -> text(d, R.id.activity_content).length() > 0 && ((ImageView) d.findViewById(R.id.my_photo)).getDrawable() instanceof CircleImageDrawable);

		assertEquals("爬山" + owner.id, text(d, R.id.activity_content));
		assertEquals("解放碑", text(d, R.id.map));
		assertTrue(text(d, R.id.time), text(d, R.id.time).matches("活动时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d    \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("￥30", text(d, R.id.fee));
		assertEquals(owner.nickname, text(d, R.id.creation_name));
		assertEquals(R.drawable.my_personal_icon_nor, shadowOf(((TextView) d.findViewById(R.id.creation_name)).getCompoundDrawables()[2]).getCreatedFromResId());
		assertEquals("我要退出（2/5)", text(d, R.id.join_textview));
		assertEquals("参与者头像（2）", text(d, R.id.imageCnt));
		assertEquals(2, ((ViewGroup) d.findViewById(R.id.photo_layout)).getChildCount());
		assertEquals("活动评论（4）", text(d, R.id.commentCntText));
		ListView comments = (ListView) d.findViewById(R.id.commentlist);
		assertEquals(3, rows(comments));
		assertEquals("评论3", row(comments, 1, R.id.content));
		assertEquals(other.nickname, row(comments, 1, R.id.nickname));

		later(200);
		String cut = row(comments, 0, R.id.content);
		assertTrue(cut, cut.startsWith("活动详情：周末") && cut.endsWith("...") && cut.length() < desc.length());
		assertTrue(d.findViewById(R.id.details).isShown());
		d.findViewById(R.id.details).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertEquals("\t\t\t" + desc, ((TextView) pop.getContentView().findViewById(R.id.pop)).getText().toString());

		// a group's activity: the group's name with the group icon; a short description is shown whole
		int group = createGroup(owner, "山友会" + owner.id);
		ActivityDetailsActivity g = show(newAct(owner, "夜跑" + owner.id, "type", "1", "typeId", "" + group));
		assertEquals("山友会" + owner.id, text(g, R.id.creation_name));
		assertEquals(R.drawable.my_organization_icon_nor, shadowOf(((TextView) g.findViewById(R.id.creation_name)).getCompoundDrawables()[2]).getCreatedFromResId());
		later(200);
		assertEquals("活动详情：夜跑" + owner.id + " 的介绍", row((ListView) g.findViewById(R.id.commentlist), 0, R.id.content));
		assertEquals(View.GONE, g.findViewById(R.id.details).getVisibility());
	}

	@Test
	public void avatarsOpenThePanelWithCreatorFirstPagedJoinersAndRowsToUserPage() throws Exception {
		User owner = newUser();
		int act = newAct(owner, "读书会" + owner.id, "maxJoiners", "20");
		List<User> joiners = new ArrayList<User>();
		for (int i = 0; i < 11; i++) {
			joiners.add(newUser());
			join(joiners.get(i), act);
		}
		ActivityDetailsActivity d = open(joiners.get(0), act);
		assertEquals(6, ((ViewGroup) d.findViewById(R.id.photo_layout)).getChildCount());
		d.findViewById(R.id.photo_layout).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.nonactivity_layout).getVisibility());
		ListView panel = (ListView) d.findViewById(R.id.avatar);
		assertEquals(11, rows(panel));
		assertEquals(owner.nickname, row(panel, 1, R.id.name));
		assertEquals("参与者头像  （11）", row(panel, 1, R.id.count));
		assertEquals(joiners.get(0).nickname, row(panel, 2, R.id.name));
		loadMore(panel);
		idleUntil(() -> rows(panel) == 12);
		assertEquals(joiners.get(10).nickname, row(panel, 12, R.id.name));
		View footer = ((ViewGroup) panel.getAdapter().getView(13, null, panel)).getChildAt(0);
		assertEquals(View.GONE, footer.getVisibility());

		panel.performItemClick(null, 3, 0);
		UserCenterActivity uc = next(d, UserCenterActivity.class);
		idleUntil(() -> text(uc, R.id.nickname).length() > 0);
		assertEquals("用户名：\t" + joiners.get(1).nickname, text(uc, R.id.nickname));
		d.findViewById(R.id.nonactivity_layout).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.nonactivity_layout).getVisibility());
	}

	@Test
	public void joinPopupCountsDownTheCaptchaAndJoinsAndAFullActivityShowsServerMsg() throws Exception {
		User owner = newUser(), viewer = newUser(), filler = newUser();
		int free = newAct(owner, "桌游" + owner.id, "maxJoiners", "2");
		ActivityDetailsActivity d = open(viewer, free);
		assertEquals("我要参加（0/2)", text(d, R.id.join_textview));
		d.findViewById(R.id.join_textview).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertEquals(AppConfig.screenHeight * 3 / 5, pop.getHeight());
		View v = pop.getContentView();
		assertTrue(((TextView) v.findViewById(R.id.phone)).getText().toString().contains(viewer.mobile));
		TextView verify = (TextView) v.findViewById(R.id.pay_button_verify);
		verify.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("60秒重试", verify.getText().toString());
		assertFalse(verify.isClickable());
		later(1000);
		assertEquals("59秒重试", verify.getText().toString());
		later(59000);
		assertEquals("获取验证", verify.getText().toString());
		assertTrue(verify.isClickable());
		v.findViewById(R.id.make_sure).performClick();
		assertFalse(pop.isShowing());
		idleUntil(() -> text(d, R.id.join_textview).startsWith("我要退出"));
		assertEquals("我要退出（1/2)", text(d, R.id.join_textview));
		assertEquals("参与者头像（1）", text(d, R.id.imageCnt));
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.photo_layout)).getChildCount());
		assertEquals(1, detail(viewer, free).getJSONObject("detail").getInt("joined"));

		// paid (joinpop) and already full: the server's msg, nothing joined
		int paid = newAct(owner, "游艇" + owner.id, "fee", "50", "maxJoiners", "1");
		join(filler, paid);
		ActivityDetailsActivity p = show(paid);
		assertEquals("我要参加（1/1)", text(p, R.id.join_textview));
		p.findViewById(R.id.join_textview).performClick();
		PopupWindow paidPop = shadowOf(app).getLatestPopupWindow();
		assertEquals(AppConfig.screenHeight * 4 / 5, paidPop.getHeight());
		paidPop.getContentView().findViewById(R.id.make_sure).performClick();
		idleUntil(() -> "报名人数已满".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我要参加（1/1)", text(p, R.id.join_textview));
		assertEquals(0, detail(viewer, paid).getJSONObject("detail").getInt("joined"));
	}

	@Test
	public void leaveGivesBackCountAndAvatarAndAFailedLeaveShowsServerMsg() throws Exception {
		User owner = newUser(), viewer = newUser(), other = newUser();
		int act = newAct(owner, "骑行" + owner.id);
		join(other, act);
		join(viewer, act);
		ActivityDetailsActivity d = open(viewer, act);
		assertEquals("我要退出（2/5)", text(d, R.id.join_textview));
		api("/api/activity/exit", "token", viewer.token, "activityId", "" + act); // left on another device
		d.findViewById(R.id.join_textview).performClick();
		idleUntil(() -> "你未报名该活动".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我要退出（2/5)", text(d, R.id.join_textview));

		join(viewer, act);
		d.findViewById(R.id.join_textview).performClick();
		idleUntil(() -> text(d, R.id.join_textview).startsWith("我要参加"));
		assertEquals("我要参加（1/5)", text(d, R.id.join_textview));
		assertEquals("参与者头像（1）", text(d, R.id.imageCnt));
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.photo_layout)).getChildCount());
		ListView panel = (ListView) d.findViewById(R.id.avatar);
		assertEquals(2, rows(panel));
		assertEquals(other.nickname, row(panel, 2, R.id.name));
		JSONObject s = detail(viewer, act);
		assertEquals(0, s.getJSONObject("detail").getInt("joined"));
		assertEquals(1, s.getInt("joinerCnt"));
	}
}
