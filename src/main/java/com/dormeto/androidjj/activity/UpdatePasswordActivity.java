/*
 * Lets a signed-in user change their password. Check validates the three fields, then Register
 * posts the old, new and repeated passwords with the stored token. A "success" status clears every
 * saved preference and opens the login screen. Any other status shows the server's "msg" in a
 * toast. The header's back view finishes the screen and its share view is hidden.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends Activity implements View.OnClickListener {

	private EditText oldPassword;
	private EditText password;
	private EditText repassword;
	private Button register;
	/**
	 * Holds this activity so the anonymous response callback can use it as the Context for the
	 * toast and the Intent.
	 */
	private Activity activity;
    //上面标题部分
    private TextView top_content;
    private TextView top_back;
    private TextView top_share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        ((AppApplication) getApplication()).activities.add(this);
        activity = this;
        // Both helpers call findViewById, so they must run after setContentView or they get null
        // views.
        initTop();
        initViews();
    }

    /**
     * 设置顶部标题栏内容
     */
    private void initTop(){
        top_content = (TextView)findViewById(R.id.top_content);
        // Title reads "change password"; setTextSize(float) is in scaled pixels, so 20 means 20sp.
        top_content.setText("修改密码");
        top_content.setTextSize(20);
        top_back =(TextView)findViewById(R.id.top_back);
        top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        top_share = (TextView)findViewById(R.id.top_share);
        top_share.setVisibility(View.GONE);
    }

	private void initViews() {
		password = (EditText) findViewById(R.id.password);
		repassword = (EditText) findViewById(R.id.repassword);
		oldPassword = (EditText)findViewById(R.id.oldpassword);
		register = (Button) findViewById(R.id.register);
		// The activity is the button's listener; onClick routes by view id to Register.
		register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register:
			Register();
			break;

		default:
			break;
		}

	}

	private void Register() {
		if (Check()) {
			Map<Object, Object> op = new HashMap<Object, Object>();
			op.put("passwordOld", oldPassword.getText().toString());
			op.put("passwordNew", password.getText().toString());
			op.put("rePasswordNew", repassword.getText().toString());
			// A missing token is sent as an empty string.
			op.put("token", AppConfig.prefs.getString("token", ""));
			// HttpMethod.getParams turns the map into request parameters, and callBack receives
			// the raw reply text.
			new AsyncHttpConnection().post("https://app-server.example/api/user/update",
					HttpMethod.getParams(this, op),
					new AsyncHttpConnection.CallbackListener() {

						@Override
						public void callBack(String result) {
							Logger.getInstance().e("result", result);
							JSONObject obj;
							try {
								obj = new JSONObject(result);
								// getString throws JSONException when "status" is absent, so such
								// a reply ends in the catch below with no message to the user.
								if (obj.getString("status").equals("success")) {
									// Clearing all preferences also removes the token, so the user
									// has to log in again; commit writes synchronously before the
									// next screen starts.
									AppConfig.prefs.edit().clear().commit();
									startActivity(new Intent(activity,
											LoginActivity.class));
									// Finishing after starting the login screen keeps Back from
									// returning to this form.
									UpdatePasswordActivity.this.finish();
								} else
									Toast.makeText(activity,
											obj.optString("msg"),
											Toast.LENGTH_LONG).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * Checks run old, then new, then repeat, and the first failure shows a single toast. Example:
	 * old "abcdef" passes; new "abcdefghijklm" (13 chars) fails the range; new "secret1" with
	 * repeat "secret2" fails the match.
	 */
	private boolean Check() {
		boolean result = false;
		String oldpw = oldPassword.getText().toString();
		// The old password is checked only against a 6-character minimum, so a 20-character value
		// passes here.
		if (oldpw.length() < 6 ) {
			Toast.makeText(this, "密码需要6——12位", Toast.LENGTH_LONG).show();
		} else {
			String pw = password.getText().toString();
			// The new password must be 6 to 12 characters inclusive: 6 and 12 pass, 5 and 13 fail.
			if (pw.length() < 6 || pw.length() > 12) {
				Toast.makeText(this, "密码需要6——12位", Toast.LENGTH_LONG).show();
			} else {
				String rpw = repassword.getText().toString();
				// An exact, case-sensitive comparison; "Secret1" and "secret1" count as different.
				if (!rpw.equals(pw)) {
					Toast.makeText(this, "密码不一致", Toast.LENGTH_LONG).show();
				} else
					result = true;
			}
		}

		return result;
	}

}
