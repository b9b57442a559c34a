package com.dormeto.androidjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dormeto.androidjj.activity.LoginActivity;
import com.dormeto.androidjj.activity.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** Runs the app's screens under Robolectric against the backend stand-in, started once and shared. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected static StandInServer server;
	/**
	 * Seeded from the clock so each run starts at a different number and makes different nicknames
	 * and mobiles.
	 */
	private static final AtomicInteger users = new AtomicInteger((int) (System.nanoTime() % 100000));
	protected Application app;
	private PrintStream stdout;
	/**
	 * Static and never cleared, so it holds everything printed by every test in this JVM. smsCode
	 * and smsCount tell users apart only by the mobile in each line.
	 */
	private static final ByteArrayOutputStream sms = new ByteArrayOutputStream();

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = StandInServer.start(0, null);
		}
		System.setProperty("app.server", server.origin());
	}

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** The device's geocoder: north of 30° is 成都市, else 重庆市 (the app makes its own Geocoders). */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// The app under test makes its own Geocoder, and this returns one address whatever max
			// is.
			Address a = new Address(Locale.CHINA);
			// Only latitude decides: the 29.5567 used for groups and activities falls in 重庆市.
			a.setLocality(lat > 30 ? "成都市" : "重庆市");
			return Collections.singletonList(a);
		}
	}

	/** The stand-in "sends" its SMS codes to stdout; tests read them there as the phone's owner would. */
	@Before
	public void readSms() {
		// Kept so restoreOut can put it back. Each test wraps whatever System.out is at that
		// moment, so without restoring, wrappers would nest and every code would reach sms once
		// per layer, which would throw off smsCount.
		stdout = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(int b) {
				stdout.write(b);
				sms.write(b);
			}
		}, true));
	}

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	/** The last code the stand-in sent to mobile, or null. */
	protected static String smsCode(String mobile) {
		// Every match is scanned and the last one kept, so right after a get-captcha this is the
		// newest code. If nothing was sent it stays null, and api then fails when it tries to
		// URL-encode the null.
		Matcher m = Pattern.compile("captcha for " + mobile + ": (\\d+)").matcher(sms.toString());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** How many codes the stand-in has sent to mobile so far. */
	protected static int smsCount(String mobile) {
		Matcher m = Pattern.compile("captcha for " + mobile + ": (\\d+)").matcher(sms.toString());
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	/** Runs the main looper, where the replies arrive, until cond holds. */
	protected static void idleUntil(BooleanSupplier cond) {
		// Sets a 15-second deadline. The main looper is idled before each check so that replies
		// posted from background threads get delivered. The 20 ms sleep gives those threads time
		// to run without spinning.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, so the loop ends here.
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Posts a form to the stand-in, as another user or device would. */
	protected static JSONObject api(String path, String... keyValues) {
		try {
			StringBuilder body = new StringBuilder();
			// keyValues is read in pairs, and an odd count throws on the missing value. Only
			// values are URL-encoded; keys go in as given. Example: ("a", "x y", "b", "1") gives
			// a=x+y&b=1.
			for (int i = 0; i < keyValues.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
						.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(server.origin() + path).openConnection();
			// With output enabled, HttpURLConnection sends the request as a POST.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// The \A delimiter makes next() return the whole body as one token, and an empty body
			// throws. An error status makes getInputStream throw, so a failed call surfaces as a
			// RuntimeException, not as JSON.
			try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
				return new JSONObject(s.useDelimiter("\\A").next());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A user registered at the stand-in and logged in there (token for api calls). */
	protected static class User {
		public String nickname, mobile, password = "secret1", token;
		public int id;
	}

	protected static User newUser() throws Exception {
		User u = new User();
		int n = users.incrementAndGet();
		u.nickname = "user" + n;
		// Makes an 11-digit mobile: "139" plus eight zero-padded digits. For example, n = 4242
		// gives 13900004242.
		u.mobile = "139" + String.format("%08d", n);
		// The code has to be requested before register, because smsCode reads it from the captured
		// output once this call returns.
		api("/api/user/get-captcha", "mobile", u.mobile);
		JSONObject reg = api("/api/user/register", "nickname", u.nickname, "mobile", u.mobile, "password", u.password,
				"rePassword", u.password, "captcha", smsCode(u.mobile), "interestIds", "");
		// The whole reply is the message, so a failure shows the server's answer.
		assertEquals(reg.toString(), "success", reg.getString("status"));
		JSONObject login = api("/api/user/login", "nickname", u.nickname, "password", u.password);
		u.token = login.getString("token");
		u.id = login.getJSONObject("info").getInt("id");
		return u;
	}

	/** u joins activity act with the code the stand-in sent to u's phone. */
	protected static void join(User u, int act) {
		// A fresh code for each join. smsCode takes the newest one, so older codes for this mobile
		// are never posted.
		api("/api/user/get-captcha", "mobile", u.mobile);
		JSONObject r = api("/api/activity/join", "token", u.token, "activityId", "" + act, "captcha", smsCode(u.mobile));
		assertEquals(r.toString(), "success", r.optString("status"));
	}

	/** Writes a w x h PNG to f. */
	protected static File png(File f, int w, int h) throws Exception {
		// f needs a parent path; getParentFile is null for a bare file name.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The gallery's media store: a picked picture's Uri carries the path its DATA column answers. */
	public static class Gallery extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			// One row whose DATA is the path carried in the Uri's query, whatever projection,
			// selection or Uri path is asked for.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { uri.getQueryParameter("path") });
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The Uri the gallery hands back when the picture f is picked. */
	protected static Uri picked(File f) {
		Robolectric.setupContentProvider(Gallery.class, "jobtest.gallery");
		// Uri.encode also escapes slashes, so getQueryParameter hands back the path unchanged.
		return Uri.parse("content://jobtest.gallery/images/1?path=" + Uri.encode(f.getPath()));
	}

	/** Uploads a small picture as u and returns its picKey. */
	protected static String upload(User u) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpURLConnection c = (HttpURLConnection) new URL(server.origin() + "/image/upload?token=" + u.token).openConnection();
		c.setDoOutput(true);
		// The boundary named here has to match the XyZ markers written below. The closing marker
		// ends in "--".
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream()) {
			out.write("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes());
			out.write(png.toByteArray());
			out.write("\r\n--XyZ--\r\n".getBytes());
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next()).getString("picKey");
		}
	}

	/** u's group in Chongqing (渝中区) with interest 11; returns its id. */
	protected static int createGroup(User u, String name) throws Exception {
		JSONObject r = api("/api/group/create", "token", u.token, "name", name, "description", name + " 的介绍", "picKey", upload(u),
				"interestIds", "11", "provinceId", "500000", "cityId", "500100", "areaId", "500103", "address", "解放碑",
				"addressLat", "29.5567", "addressLng", "106.5773");
		assertEquals(r.toString(), "success", r.getString("status"));
		JSONArray groups = api("/api/activity/user-groups", "token", u.token).getJSONArray("groups");
		// Relies on the new group being listed last.
		return groups.getJSONObject(groups.length() - 1).getInt("id");
	}

	/** u's personal activity in Chongqing (渝中区, interest 11) starting in startHours hours for 2 hours; returns its id. */
	protected static int createActivity(User u, String name, int startHours, int maxJoiners, String fee) throws Exception {
		// Seconds since the epoch, with the hours multiplied as a long. startHours = -5 gives a
		// start five hours ago and an end three hours ago, 7200 s later.
		long start = System.currentTimeMillis() / 1000 + startHours * 3600L;
		JSONObject r = api("/api/activity/create", "token", u.token, "name", name, "description", name + " 的介绍", "type", "2",
				"provinceId", "500000", "cityId", "500100", "areaId", "500103", "address", "解放碑", "addressLat", "29.5567",
				"addressLng", "106.5773", "timeStart", "" + start, "timeEnd", "" + (start + 7200), "fee", fee,
				"maxJoiners", "" + maxJoiners, "interestIds", "11", "refundType", "1", "picKeys", "");
		assertEquals(r.toString(), "success", r.getString("status"));
		// happened is 1 only when the activity has already ended. startHours = -3 ends an hour
		// ago, while -2 ends just now and is still looked up as upcoming.
		JSONArray days = api("/api/activity/list", "token", u.token, "condition", "CREATE", "happened", startHours < -2 ? "1" : "0",
				"start", "0", "pageCount", "1000").getJSONArray("data");
		for (int i = 0; i < days.length(); i++) {
			JSONArray acts = days.getJSONObject(i).getJSONArray("activities");
			for (int j = 0; j < acts.length(); j++) {
				if (acts.getJSONObject(j).getString("name").equals(name)) {
					return acts.getJSONObject(j).getInt("id");
				}
			}
		}
		// No match means the activity was not on that first page of up to 1000.
		throw new AssertionError("created activity not listed: " + name);
	}

	/** Logs in through the launcher screen and returns the main screen it opens. */
	protected MainActivity login(User u) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.nameEdt)).setText(u.nickname);
		((EditText) login.findViewById(R.id.mima)).setText(u.password);
		login.findViewById(R.id.login).performClick();
		return next(login, MainActivity.class);
	}

	/** Waits until from starts an activity of the given class, then creates and shows it. */
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		// A one-element array, because the lambda can capture only effectively final locals.
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns. Polling waits until login's reply
		// has been handled and the next screen started.
		idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull(started[0].getComponent());
		// The intent carries only the component's class name, so names are compared.
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, started[0]).setup().get();
	}
}
