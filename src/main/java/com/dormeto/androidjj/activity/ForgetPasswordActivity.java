/*
 * Resets a forgotten password in two steps: requesting a captcha for the entered mobile number,
 * then posting the mobile, new password, repeat and captcha to the reset endpoint. Requesting a
 * captcha disables the verification button and starts a one-second countdown run by runnable on
 * handler; initTime stops it and restores the button. The reset request is sent only when Check
 * accepts the passwords, and a success response closes the screen.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function: 忘记密码重设密码界面
 */
public class ForgetPasswordActivity extends Activity implements View.OnClickListener {
	private TextView top_back, top_content, top_share, verification;
	private EditText phoneEdt, verification_edittext , password, repassword;
	private Button confirm;
	/**
	 * Seconds left in the countdown, shared by runnable, timerTask and initTime.
	 */
	private int time;

	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password_activity);
		initTop();
		initView();
	}

	private void initView() {
		verification = (TextView) findViewById(R.id.verification);
		verification.setOnClickListener(this);
		phoneEdt = (EditText) findViewById(R.id.phoneEdt);
		verification_edittext = (EditText) findViewById(R.id.verification_edittext);
		confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(this);
		password = (EditText) findViewById(R.id.password);
		repassword = (EditText) findViewById(R.id.repassword);
	}

	/**
	 * 初始化头部标题
	 */
	private void initTop() {
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("忘记密码");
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

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Shows the value, then decrements it: from 60 the labels run 60 down to 1, and once 1
			// is shown time reaches 0 and initTime resets the button.
			verification.setText(time-- + "秒重试");
			if (time == 0) {
				initTime();
			} else {
				handler.postDelayed(runnable, 1000);
			}
		}
	};

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                Confirm();
                break;
            case R.id.verification:
                // Only emptiness is checked; any non-empty text is sent as the mobile number.
                if (phoneEdt.getText().toString().equals("")) {
                    Toast.makeText(ForgetPasswordActivity.this, "请输入手机号码", Toast.LENGTH_LONG).show();
                } else {
                    getVerification();
                    timerTask();
                    verification.setClickable(false);
                }
                break;
        }
	}

	/**
	 * Function: 倒计时
	 */
	private void timerTask() {
		// Even with zero delay, the runnable runs only after this method returns, so time is
		// already 60 on the first tick.
		handler.postDelayed(runnable, 0);
		time = 60;
	}

	/**
	 * Function: 初始化时间
	 */
	protected void initTime() {
		time = 60;
		handler.removeCallbacks(runnable);
		verification.setClickable(true);
		verification.setText("获取验证");
	}

	/**
	 * Function: 获取验证码
	 */
	private void getVerification() {
		Map<Object, Object> op = new HashMap<Object, Object>();
		op.put("mobile", phoneEdt.getText().toString());
		new AsyncHttpConnection().post("https://app-api.example/api/user/get-captcha", HttpMethod.getParams(
				ForgetPasswordActivity.this, op), new AsyncHttpConnection.CallbackListener() {
			@Override
			public void callBack(String result) {
				Logger.getInstance().e("result", result);
				try {
					JSONObject obj = new JSONObject(result);
					// getString throws when status is absent; the catch below only prints the
					// stack trace, and the countdown keeps running.
					if (obj.getString("status").equals("success")) {
						// On success the captcha from the response is put into the field and the
						// countdown is reset. On failure the message is shown and the countdown is
						// also reset, so the button works again once any parsable response
						// arrives.
						verification_edittext.setText(obj.optString("captcha"));
						initTime();
					} else {
						Toast.makeText(ForgetPasswordActivity.this, obj.optString("msg"), Toast.LENGTH_LONG)
								.show();
						initTime();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		);
	}

	/**
	 * Function: 确认修改密码
	 */
	private void Confirm() {
		// Nothing is sent when Check fails, since Check has already shown the reason.
		if (Check()) {
			Map<Object, Object> op = new HashMap<Object, Object>();
			op.put("mobile", phoneEdt.getText().toString());
			op.put("password", password.getText().toString());
			op.put("rePassword", repassword.getText().toString());
			op.put("captcha", verification_edittext.getText().toString());
			new AsyncHttpConnection().post("https://app-api.example/api/user/reset-pwd", HttpMethod.getParams(
					ForgetPasswordActivity.this, op), new AsyncHttpConnection.CallbackListener() {
				@Override
				public void callBack(String result) {
					Logger.getInstance().e("result", result);
					try {
						JSONObject obj = new JSONObject(result);
						// On success the screen closes; otherwise the server message is shown and
						// the fields keep their input.
						if (obj.getString("status").equals("success")) {
							finish();
						} else {
							Toast.makeText(ForgetPasswordActivity.this, obj.optString("msg"),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			);
		}
	}

	/**
	 * Function: 判断密码是否符合规则
	 * @return
	 */
	private boolean Check() {
		boolean f = false;
		String pw = password.getText().toString();
		// Length must be 6 to 12 inclusive: "abc12" (5) is rejected and "abc123" passes; only then
		// must the repeat match exactly.
		if (!(pw.length() >= 6 && pw.length() <= 12)) {
			Toast.makeText(this, "密码需要6—12位", Toast.LENGTH_LONG).show();
		} else {
			String rpw = repassword.getText().toString();
			if (!rpw.equals(pw)) {
				Toast.makeText(this, "密码不一致", Toast.LENGTH_LONG).show();
			} else {
				f = true;
			}
		}
		return f;
	}

}
