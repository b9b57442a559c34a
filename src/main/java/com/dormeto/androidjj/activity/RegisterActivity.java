/*
 * Registration screen that collects a nickname, a phone number, the password twice and an SMS
 * captcha, and submits them with an interest id passed in by the starting intent. Tapping the
 * verification label requests a captcha for the phone number and starts a 60-second countdown. The
 * countdown is driven by runnable reposting itself on handler, and the label is not clickable
 * while it runs; initTime ends it. Register validates the input through Check, posts the form, and
 * on success opens LoginActivity and closes this screen.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.AsyncHttpConnection.CallbackListener;
import com.dormeto.androidjj.common.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements OnClickListener {
	private String id;
	private TextView top_content;
	private TextView top_back;
	private TextView top_share;
	private EditText nickname;
	private EditText phoneEdt;
	private EditText password;
	private EditText repassword;
	private EditText verification_edittext;
	private Button register;
	private TextView verification;
	/**
	 * Seconds left in the captcha countdown. It is read and decremented only by runnable on the
	 * main thread.
	 */
	private int time;
	Handler handler = new Handler();
	/**
	 * Shows the current count, decrements it, and reposts itself one second later until the count
	 * hits 0. Starting from 60 it shows 60 down to 1; after showing 1 the count reaches 0 and
	 * initTime restores the label.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			verification.setText(time-- + "秒重试");
			if (time == 0) {
				initTime();
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		((AppApplication) getApplication()).activities.add(this);
		((AppApplication) getApplication()).addActivity(this);
		initTop();
		initView();
		initData();
	}

	private void initView() {
		verification = (TextView) findViewById(R.id.verification);
		verification.setOnClickListener(this);
		phoneEdt = (EditText) findViewById(R.id.phoneEdt);
		verification_edittext = (EditText) findViewById(R.id.verification_edittext);
		register = (Button) findViewById(R.id.register);
		register.setOnClickListener(this);
		nickname = (EditText) findViewById(R.id.nickname);
		password = (EditText) findViewById(R.id.password);
		repassword = (EditText) findViewById(R.id.repassword);
	}

	private void initTop() {
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("注册");
		top_content.setTextSize(20);
		top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top_share = (TextView) findViewById(R.id.top_share);
		top_share.setVisibility(View.GONE);
	}

	private void initData() {
		// Null if the caller supplies no id extra; the value is sent unchanged as interestIds.
		id = getIntent().getStringExtra("id");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.verification:
				// Only an empty phone field is rejected here; the number's format is not checked
				// before the request.
				if (phoneEdt.getText().toString().equals(""))
					Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
				else {
					getVerification();
					timerTask();
					// Blocks repeated captcha requests until initTime makes the label clickable
					// again.
					verification.setClickable(false);
				}
				break;
			case R.id.register:
				Register();
				break;
			default:
				break;
		}
	}

	private void timerTask() {
		// The zero-delay post still runs only after this click handler returns. That is why
		// setting time to 60 on the next line takes effect before the first tick.
		handler.postDelayed(runnable, 0);
		time = 60;
	}

	/**
	 * 重新获取验证码，等待时间
	 */
	protected void initTime() {
		// Resets the count and drops any pending tick, so calling this mid-countdown stops the
		// timer at once.
		time = 60;
		handler.removeCallbacks(runnable);
		verification.setClickable(true);
		verification.setText("获取验证");
	}

	private void getVerification() {
		Map<Object, Object> op = new HashMap<Object, Object>();
		op.put("mobile", phoneEdt.getText().toString());

		AsyncHttpConnection conn = new AsyncHttpConnection();
		conn.post("https://api.service.example/api/user/get-captcha", HttpMethod.getParams(this, op),
				new CallbackListener() {

					@Override
					public void callBack(String result) {
						Logger.getInstance().e("result", result);
						try {
							JSONObject obj = new JSONObject(result);
							// getString throws if the reply has no status; the exception is caught
							// and the countdown keeps running. Otherwise both outcomes call
							// initTime, and the failure branch first shows the server message.
							if (obj.getString("status").equals("success")) {
								initTime();
							} else {
								Toast.makeText(RegisterActivity.this, obj.optString("msg"), Toast.LENGTH_LONG).show();
								initTime();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}

	private void Register() {
		// Nothing is sent if any field fails validation, because Check has already shown the
		// reason.
		if (!Check())
			return;
		Map<Object, Object> op = new HashMap<Object, Object>();
		op.put("nickname", nickname.getText().toString());
		op.put("mobile", phoneEdt.getText().toString());
		op.put("password", password.getText().toString());
		op.put("rePassword", repassword.getText().toString());
		op.put("interestIds", id);
		op.put("captcha", verification_edittext.getText().toString());

		AsyncHttpConnection conn = new AsyncHttpConnection();
		conn.post("https://api.service.example/api/user/register", HttpMethod.getParams(this, op),
				new CallbackListener() {

					@Override
					public void callBack(String result) {
						Logger.getInstance().e("result", result);
						try {
							JSONObject obj = new JSONObject(result);
							// On success the login screen opens and this activity finishes, so
							// pressing back does not return to the form.
							if (obj.getString("status").equals("success")) {
								startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
								finish();
							} else {
								Toast.makeText(RegisterActivity.this, obj.optString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}

	/**
	 * Checks in order and stops at the first failure, each with its own toast: password 6 to 12
	 * characters inclusive, repeat equals password, nickname not empty, nickname 2 to 12
	 * characters, and nickname free of the listed symbols. The captcha and phone are not checked
	 * here.
	 */
	private boolean Check() {
		String pw = password.getText().toString();
		if (pw.length() < 6 || pw.length() > 12) {
			Toast.makeText(this, "密码需要6—12位", Toast.LENGTH_LONG).show();
			return false;
		}
		String rpw = repassword.getText().toString();
		if (!rpw.equals(pw)) {
			Toast.makeText(this, "密码不一致", Toast.LENGTH_LONG).show();
			return false;
		}
		String name = nickname.getText().toString();
		// Checked before the length test, so an empty name gets its own message rather than the
		// length message.
		if (name.equals("")) {
			Toast.makeText(this, "请输入昵称", Toast.LENGTH_LONG).show();
			return false;
		}
		if (name.length() < 2 || name.length() > 12) {
			Toast.makeText(this, "用户昵称 2-12位", Toast.LENGTH_LONG).show();
			return false;
		}
		// A single character class of ASCII and full-width punctuation. find() rejects the name if
		// any one character matches, so Tom! fails while Tom passes.
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(name);
		if (m.find()) {
			Toast.makeText(this, "昵称不允许输入特殊符号！", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
