/*
 * Robolectric tests of the account screens against the test server. They cover registering from
 * the login screen through location, interest choice and phone verification, the register form's
 * local and server refusals, phone login, password reset and change, and logging out. Each test
 * makes fresh users with newUser, types into views by id and waits on idleUntil for replies. It
 * then checks both what the screens show and what the server reports through api.
 */
package com.dormeto.androidjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeto.androidjj.activity.ChooseInterestActivity;
import com.dormeto.androidjj.activity.ForgetPasswordActivity;
import com.dormeto.androidjj.activity.LocationActivity;
import com.dormeto.androidjj.activity.LoginActivity;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.activity.PersonalActivity;
import com.dormeto.androidjj.activity.RegisterActivity;
import com.dormeto.androidjj.activity.SetActivity;
import com.dormeto.androidjj.activity.UpdatePasswordActivity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends JobTestBase {

	/**
	 * Setting the text also fires the field's text watchers, which the interest search responds
	 * to.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * root may be an activity's decor view or a row built by an adapter.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Clicks and expects the toast, with no screen started. */
	private static void clickToasts(Activity a, int id, String toast) {
		// Reset first so a toast from an earlier step cannot satisfy the wait.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/**
	 * The server's nickname field also accepts the mobile number, as the password tests use it.
	 */
	private static boolean canLogIn(String name, String password) {
		return api("/api/user/login", "nickname", name, "password", password).optString("status").equals("success");
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void registerFromLauncher() throws Exception {
		User other = newUser();
		// Embeds the other user's nickname, so the listing check below can find this one activity
		// by name.
		String act = "热门" + other.nickname;
		// under way since a year ago: the first by start of the city's list, whatever other tests have left there
		long now = System.currentTimeMillis() / 1000;
		// Start is 365 days of seconds before now and the end two hours after it.
		JSONObject made = api("/api/activity/create", "token", other.token, "name", act, "description", act, "type", "2",
				"provinceId", "500000", "cityId", "500100", "areaId", "500103", "address", "解放碑", "addressLat", "29.5567",
				"addressLng", "106.5773", "timeStart", "" + (now - 365 * 86400), "timeEnd", "" + (now + 7200), "fee", "0",
				"maxJoiners", "8", "interestIds", "11", "refundType", "1", "picKeys", "");
		assertEquals(made.toString(), "success", made.getString("status"));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is on, and it has no last location yet.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// no location yet: the failure shown, no city kept, and the screen stops listening when closed
		ActivityController<LocationActivity> lost = Robolectric.buildActivity(LocationActivity.class,
				new Intent(app, LocationActivity.class).putExtra("status", "register")).setup();
		// Waits for the progress dialog to close before reading the city text.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("无法获取地理信息", text(lost.get().getWindow().getDecorView(), R.id.city));
		assertEquals("", AppConfig.jPushfs.getString("latLongString", ""));
		lost.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(29.5567);
		here.setLongitude(106.5773);
		// The same point as the activity's address, now returned as the last known location to the
		// next screen.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register).performClick();
		LocationActivity location = next(login, LocationActivity.class);
		assertEquals("重庆市", text(location.getWindow().getDecorView(), R.id.city));
		// The screen's own list query, repeated here for the expected count and rows.
		JSONObject hot = api("/api/user/activity", "cityId", "500100", "pageCount", "5");
		TextView numbers = (TextView) location.findViewById(R.id.numbers);
		idleUntil(() -> numbers.getText().toString().equals("" + hot.optInt("cnt")));
		assertEquals(500100, AppConfig.jPushfs.getInt("cityId", 0));
		ListView hotList = (ListView) location.findViewById(R.id.listview);
		JSONArray rows = hot.getJSONArray("data");
		// Rows must match the server's in order, and the activity made above must be among them
		// with its creator's nickname.
		assertEquals(rows.length(), hotList.getAdapter().getCount());
		boolean listed = false;
		for (int i = 0; i < rows.length(); i++) {
			View row = hotList.getAdapter().getView(i, null, hotList);
			assertEquals(rows.getJSONObject(i).getString("name"), text(row, R.id.name));
			if (text(row, R.id.name).equals(act)) {
				listed = true;
				assertEquals(other.nickname, text(row, R.id.adname));
			}
		}
		assertTrue(listed);

		location.findViewById(R.id.next_step).performClick();
		System.setProperty("app.server", "http://127.0.0.1:1"); // offline: the interests do not load, a search finds none
		// Only the screen built inside this block sees the unreachable server; finally restores
		// the test server for the steps and tests after it.
		try {
			ChooseInterestActivity offline = Robolectric.buildActivity(ChooseInterestActivity.class).setup().get();
			idleUntil(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
			// Typing a search with no interests loaded must not fail.
			type(offline, R.id.search, "读");
		} finally {
			System.setProperty("app.server", server.origin());
		}
		// The screen the next_step click started, not the offline one above.
		ChooseInterestActivity choose = next(location, ChooseInterestActivity.class);
		clickToasts(choose, R.id.top_share, "请选择兴趣");
		JSONArray tree = api("/api/user/interests").getJSONArray("data");
		ListView list = (ListView) choose.findViewById(R.id.interest_list);
		// One extra row at position 0 holds the chosen interests; each later row is one top-level
		// interest.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + tree.length());
		ListAdapter adapter = list.getAdapter();
		View firstRow = adapter.getView(1, null, list);
		assertEquals(tree.getJSONObject(0).getString("name"), text(firstRow, R.id.nameTextview));
		// a and b come from different top-level groups, so the choice spans two rows.
		JSONObject a = tree.getJSONObject(0).getJSONArray("children").getJSONObject(1);
		JSONObject b = tree.getJSONObject(1).getJSONArray("children").getJSONObject(0);
		ViewGroup chips = (ViewGroup) firstRow.findViewById(R.id.interest_label);
		assertEquals(tree.getJSONObject(0).getJSONArray("children").length(), chips.getChildCount());
		CheckBox chipA = (CheckBox) chips.getChildAt(1).findViewById(R.id.tab_checkbox);
		assertEquals(a.getString("name"), chipA.getText().toString());
		chipA.performClick();
		// Typing b's name switches the list to search; position 1 must then hold a single matching
		// chip.
		type(choose, R.id.search, b.getString("name"));
		assertEquals(2, list.getHeaderViewsCount());
		ViewGroup found = (ViewGroup) adapter.getView(1, null, list).findViewById(R.id.interest_search_label);
		assertEquals(1, found.getChildCount());
		CheckBox chipB = (CheckBox) found.getChildAt(0).findViewById(R.id.tab_checkbox);
		assertEquals(b.getString("name"), chipB.getText().toString());
		chipB.performClick();
		// Both choices, one from the tree and one from the search, show in the head row in the
		// order picked.
		ViewGroup head = (ViewGroup) adapter.getView(0, null, list).findViewById(R.id.interest_head_label);
		assertEquals(2, head.getChildCount());
		assertEquals(a.getString("name"), text(head.getChildAt(0), R.id.interest_checbox));
		assertEquals(b.getString("name"), text(head.getChildAt(1), R.id.interest_checbox));
		choose.findViewById(R.id.top_share).performClick();
		RegisterActivity register = next(choose, RegisterActivity.class);

		User u = new User();
		u.nickname = "新" + other.nickname;
		// Keeps the other user's digits after the third and puts 138 in front.
		u.mobile = "138" + other.mobile.substring(3);
		clickToasts(register, R.id.verification, "请输入手机号码");
		type(register, R.id.phoneEdt, u.mobile);
		TextView verification = (TextView) register.findViewById(R.id.verification);
		verification.performClick();
		// Disabled during the countdown; the wait below ends once a code exists and the button is
		// enabled again with its first label.
		assertFalse(verification.isClickable());
		idleUntil(() -> smsCode(u.mobile) != null && verification.isClickable());
		assertEquals("获取验证", verification.getText().toString());
		type(register, R.id.nickname, u.nickname);
		type(register, R.id.password, u.password);
		type(register, R.id.repassword, u.password);
		// A wrong code is refused by the server, with no screen started.
		type(register, R.id.verification_edittext, "000000");
		clickToasts(register, R.id.register, "验证码错误或已过期");
		type(register, R.id.verification_edittext, smsCode(u.mobile));
		register.findViewById(R.id.register).performClick();
		next(register, LoginActivity.class);

		// Logging in with the mobile shows the account exists with the typed nickname and exactly
		// the two chosen interests, compared as sets because order is not checked.
		JSONObject info = api("/api/user/login", "nickname", u.mobile, "password", u.password).getJSONObject("info");
		assertEquals(u.nickname, info.getString("nickname"));
		JSONArray interests = info.getJSONArray("interests");
		assertEquals(2, interests.length());
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(a.getInt("id"), b.getInt("id"))), new java.util.HashSet<>(
				java.util.Arrays.asList(interests.getJSONObject(0).getInt("id"), interests.getJSONObject(1).getInt("id"))));
	}

	@Test
	public void registerChecksAndServerRefusals() throws Exception {
		User taken = newUser();
		// Built directly with an "id" extra of "11" instead of coming from the interest screen.
		RegisterActivity register = Robolectric
				.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class).putExtra("id", "11")).setup().get();
		// Rows: 5- and 13-character passwords, mismatched passwords, then empty, one-character and
		// symbol-bearing nicknames.
		String[][] local = { // nickname, password, repassword, toast
				{ "新人", "12345", "12345", "密码需要6—12位" }, { "新人", "1234567890123", "1234567890123", "密码需要6—12位" },
				{ "新人", "secret1", "secret2", "密码不一致" }, { "", "secret1", "secret1", "请输入昵称" },
				{ "新", "secret1", "secret1", "用户昵称 2-12位" }, { "新人!", "secret1", "secret1", "昵称不允许输入特殊符号！" } };
		type(register, R.id.phoneEdt, "137" + taken.mobile.substring(3));
		for (String[] c : local) {
			type(register, R.id.nickname, c[0]);
			type(register, R.id.password, c[1]);
			type(register, R.id.repassword, c[2]);
			clickToasts(register, R.id.register, c[3]);
		}

		// Taken's own number with a valid code and a new nickname; the password fields still hold
		// "secret1" from the last row.
		type(register, R.id.phoneEdt, taken.mobile);
		register.findViewById(R.id.verification).performClick();
		idleUntil(() -> smsCode(taken.mobile) != null && register.findViewById(R.id.verification).isClickable());
		type(register, R.id.verification_edittext, smsCode(taken.mobile));
		type(register, R.id.nickname, "新" + taken.nickname);
		clickToasts(register, R.id.register, "该手机号已注册");
		// The refusal must not have created an account under the new nickname.
		assertFalse(canLogIn("新" + taken.nickname, "secret1"));
	}

	@Test
	public void loginByPhoneSetsPushTagAndWrongPasswordStays() throws Exception {
		User u = newUser();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.nameEdt, u.mobile);
		// A wrong password shows the toast, keeps the screen open and saves no token.
		type(login, R.id.mima, u.password + "x");
		clickToasts(login, R.id.login, "用户名或密码错误");
		assertFalse(login.isFinishing());
		assertEquals("", AppConfig.prefs.getString("token", ""));

		type(login, R.id.mima, u.password);
		login.findViewById(R.id.login).performClick();
		next(login, MainActivity.class);
		assertTrue(login.isFinishing());
		String token = AppConfig.prefs.getString("token", "");
		// The saved token must be one the server accepts.
		assertEquals("success", api("/api/user/privacy", "token", token).getString("status"));
		assertEquals(u.mobile, AppConfig.prefs.getString("mobile", ""));
		// MD5 of the user id's decimal text, as lowercase hex; %032x keeps leading zeros that
		// BigInteger would drop.
		String tag = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(("" + u.id).getBytes("UTF-8"))));
		idleUntil(() -> !AppConfig.jPushfs.getString("flag", "").isEmpty());
		assertEquals("[" + tag + "]ok", AppConfig.jPushfs.getString("flag", ""));
	}

	@Test
	public void forgotPasswordSetsTheNewOne() throws Exception {
		User u = newUser();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget).performClick();
		ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
		type(forget, R.id.phoneEdt, u.mobile);
		forget.findViewById(R.id.verification).performClick();
		// Two codes: one sent by newUser and one for this request.
		idleUntil(() -> smsCount(u.mobile) == 2 && forget.findViewById(R.id.verification).isClickable());
		assertEquals("", text(forget.getWindow().getDecorView(), R.id.verification_edittext)); // the code goes to the phone only
		type(forget, R.id.verification_edittext, smsCode(u.mobile));
		type(forget, R.id.password, "newpass9");
		type(forget, R.id.repassword, "newpass9");
		forget.findViewById(R.id.confirm).performClick();
		// After confirming, the new password works with the mobile and the old one fails with the
		// nickname.
		idleUntil(forget::isFinishing);
		assertTrue(canLogIn(u.mobile, "newpass9"));
		assertFalse(canLogIn(u.nickname, u.password));
	}

	/**
	 * Opens the "my" tab, waits for its title, then opens settings from the top bar's right
	 * button.
	 */
	private SetActivity settings(MainActivity main) {
		main.findViewById(R.id.tabMyBtn).performClick();
		idleUntil(() -> text(main.getWindow().getDecorView(), R.id.topBarTitleText).equals("我的"));
		main.findViewById(R.id.topBarRightBtn).performClick();
		return next(main, SetActivity.class);
	}

	@Test
	public void changePasswordFromProfile() throws Exception {
		User u = newUser();
		SetActivity set = settings(login(u));
		set.findViewById(R.id.edit_personal_information).performClick();
		PersonalActivity personal = next(set, PersonalActivity.class);
		personal.findViewById(R.id.updatePwdText).performClick();
		UpdatePasswordActivity update = next(personal, UpdatePasswordActivity.class);
		// The wrong old password is refused and the screen stays open.
		type(update, R.id.oldpassword, "wrong99");
		type(update, R.id.password, "changed7");
		type(update, R.id.repassword, "changed7");
		clickToasts(update, R.id.register, "原密码错误");
		assertFalse(update.isFinishing());

		type(update, R.id.oldpassword, u.password);
		update.findViewById(R.id.register).performClick();
		// Success returns to login and clears the saved token; only the new password then works.
		next(update, LoginActivity.class);
		assertTrue(update.isFinishing());
		assertEquals("", AppConfig.prefs.getString("token", ""));
		assertTrue(canLogIn(u.nickname, "changed7"));
		assertFalse(canLogIn(u.nickname, u.password));
	}

	@Test
	public void logOutClearsSession() throws Exception {
		User u = newUser();
		SetActivity set = settings(login(u));
		set.findViewById(R.id.exit).performClick();
		next(set, LoginActivity.class);
		assertEquals("", AppConfig.prefs.getString("token", ""));
		// -1 is the default, so the saved user id has been removed.
		assertEquals(-1, AppConfig.prefs.getInt("id", -1));
		// a closed main screen no longer receives locations
		LongSupplier mains = () -> shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver instanceof MainActivity.MyReceiver).count();
		// Counts main-screen receivers before a new main screen is built and destroyed; an equal
		// count afterwards means it unregistered.
		long open = mains.getAsLong();
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertEquals(open, mains.getAsLong());
	}
}
