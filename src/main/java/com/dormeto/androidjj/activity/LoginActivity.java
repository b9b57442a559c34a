/*
 * Signs a user in with nickname and password, saves the returned token and profile to
 * AppConfig.prefs, tags the device in JPush with an MD5 of the user id, then opens MainActivity.
 * On creation it finishes every activity in the application's shared list. Login runs from the
 * login button or the keyboard's Go action, while the forget and register buttons open
 * ForgetPasswordActivity and LocationActivity with status "register". Tag setting is routed
 * through jPushTagHandler so a timed-out attempt can be posted again after a minute.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.InterestParameterchildren;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页登录页面
 * 
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private TextView forget;// 忘记密码
	private Button register;// 点击注册
	private Button login;// 点击登录
	private EditText nameEdt;// 手机
	private EditText mima;// 密码
	private TextView top_content, top_back, top_share;
	/**
	 * The only Message.what value the tag handler acts on; any other value is just logged.
	 */
	private static final int MSG_SET_TAGS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		// This activity does not add itself to the list, so it is not finished here; the entries
		// are finished but not removed from the list.
		List<Activity> activities = ((AppApplication) getApplication())
				.getActivities();
		for (Activity activity : activities) {
			activity.finish();
		}
		initView();
		initTop();

	}

	private void initView() {
		forget = (TextView) findViewById(R.id.forget);
		forget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forget.getPaint().setAntiAlias(true);// 抗锯齿
		forget.setOnClickListener(this);
		register = (Button) findViewById(R.id.register);
		register.setOnClickListener(this);
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(this);
		nameEdt = (EditText) findViewById(R.id.nameEdt);
		mima = (EditText) findViewById(R.id.mima);
		mima.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Other editor actions are consumed as well, because the listener returns true in
				// every case.
				if (actionId == EditorInfo.IME_ACTION_GO) {// 软键盘的前往键
					FunctionUtils.showLoadingDialog(LoginActivity.this);
					getData();
				}
				return true;
			}
		});
	}

	private void initTop() {
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("登录");
		top_content.setTextSize(20);
		top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top_share = (TextView) findViewById(R.id.top_share);
		top_share.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget:// 点击忘记密码
			startActivity(new Intent(LoginActivity.this,
					ForgetPasswordActivity.class));
			break;
		case R.id.register:// 点击注册;
			Intent intent = new Intent(LoginActivity.this,
					LocationActivity.class);
			intent.putExtra("status", "register");
			startActivity(intent);
			break;
		case R.id.login:
			// The dialog is shown before the request, and the callback dismisses it on success,
			// server failure and parse error alike.
			FunctionUtils.showLoadingDialog(this);
			getData();
			break;
		default:
			break;
		}
	}

	private void getData() {
		Map<Object, Object> op = new HashMap<Object, Object>();
		// The name field's text is sent as "nickname"; both fields go exactly as typed, empty
		// included.
		op.put("nickname", nameEdt.getText().toString());
		op.put("password", mima.getText().toString());
		new AsyncHttpConnection().post("https://app-server.example/api/user/login",
				HttpMethod.getParams(this, op), new AsyncHttpConnection.CallbackListener() {

					@Override
					public void callBack(String result) {
						JSONObject obj;
						try {
							obj = new JSONObject(result);
							if (obj.optString("status").equals("success")) {
								// Jsondata commits the prefs and requests the tag before
								// MainActivity is started.
								Jsondata(obj);
								startActivity(new Intent(LoginActivity.this,
										MainActivity.class));
								finish();
							} else {
								Toast.makeText(LoginActivity.this,
										obj.optString("msg"), Toast.LENGTH_LONG)
										.show();
							}
							FunctionUtils.dissmisLoadingDialog();
						} catch (JSONException e) {
							e.printStackTrace();
							FunctionUtils.dissmisLoadingDialog();
							Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Reads "token" from the top level and the profile from "info"; opt calls turn missing numbers
	 * into 0 and missing strings into empty text. "interests" is written only when present, so an
	 * earlier stored value stays if the reply has none.
	 */
	protected void Jsondata(JSONObject obj) {
		String token = obj.optString("token");
		JSONObject data = obj.optJSONObject("info");
		int id = data.optInt("id");
		String name = data.optString("name");
		String picKey = data.optString("picKey");
		int sex = data.optInt("sex");
		int age = data.optInt("age");
		String mobile = data.optString("mobile");
		JSONArray interests = data.optJSONArray("interests");
		if (interests != null) {
			jsoninterest(interests);
		}
		String signature = data.optString("signature");
		SharedPreferences.Editor editor = AppConfig.prefs.edit();
		editor.putString("token", token);
		editor.putInt("id", id);
		editor.putString("name", name);
		editor.putString("picKey", picKey);
		editor.putInt("sex", sex);
		editor.putInt("age", age);
		editor.putString("signature", signature);
		editor.putString("mobile", mobile);
		if (interests != null) {
			editor.putString("interests", interests.toString());
		}
		editor.putString("nickname", data.optString("nickname"));
		editor.commit();
		// setJpushTag skips ids of 0 or below, which is also what optInt yields when "id" is
		// missing.
		setJpushTag(id);
	}

	/**
	 * Builds a local list with one InterestParameterchildren per element, missing fields becoming
	 * 0 or empty.
	 */
	private void jsoninterest(JSONArray interest) {
		List<InterestParameterchildren> childrenlist = new ArrayList<InterestParameterchildren>();
		for (int i = 0; i < interest.length(); i++) {
			JSONObject parm = interest.optJSONObject(i);
			int id = parm.optInt("id");
			String name = parm.optString("name");
			int level = parm.optInt("level");
			int parentId = parm.optInt("parentId");
			String picKey = parm.optString("picKey");
			int ordinal = parm.optInt("ordinal");
			InterestParameterchildren ipc = new InterestParameterchildren(id,
					name, level, parentId, picKey, ordinal);
			childrenlist.add(ipc);
		}
	}

	
	private void setJpushTag(int userId) {
		if (userId > 0) {
			Set<String> tagSet = new LinkedHashSet<String>();
			// The tag is the MD5 string of the decimal id, e.g. id 42 hashes "42"; the
			// LinkedHashSet holds this single tag.
			String tag = HttpMethod.getMD5Str(String.valueOf(userId));
			// tag支持中文，英文大小写，和数字组成
			tagSet.add(tag);
			this.jPushTagHandler.sendMessage(this.jPushTagHandler
					.obtainMessage(MSG_SET_TAGS, tagSet));
		}
	}

	/**
	 * Made with no Looper argument, so it runs messages on the thread that built this activity; it
	 * carries both the first attempt and any delayed retry.
	 */
	private final Handler jPushTagHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_TAGS:
				Logger.getInstance().e("set tag", "Set tags in handler.");
				// Only tags are given; the cast matches the Set placed in the message by
				// setJpushTag and by the retry path.
				JPushInterface.setAliasAndTags(getApplicationContext(), null,
						(Set<String>) msg.obj, setTagTagsCallback);
				break;
			default:
				Logger.getInstance().e("MSG_SET_TAGS",
						"Unhandled msg - " + msg.what);
			}
		}
	};

	/**
	 * On code 0 the tags are stored under "flag" as the set's text followed by "ok", e.g.
	 * "[tag]ok"; other codes are only logged except 6002.
	 */
	private final TagAliasCallback setTagTagsCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				AppConfig.jPushfs.edit().putString("flag", tags + "ok").commit();
				break;
			// 6002, which the log treats as a timeout, posts the same tags again after 60,000 ms,
			// but only when the network is available; a retry can fail the same way and queue
			// another.
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				if (FunctionUtils.isNetworkAvailable(LoginActivity.this
						.getApplicationContext())) {
					LoginActivity.this.jPushTagHandler.sendMessageDelayed(
							LoginActivity.this.jPushTagHandler.obtainMessage(
									MSG_SET_TAGS, tags), 1000 * 60);
				}
				break;
			default:
				logs = "Failed with errorCode = " + code;
			}
			Log.e("tag", logs);
		}
	};

}
