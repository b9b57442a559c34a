/*
 * Shows four on/off privacy toggles for the signed-in user, loads their current values from the
 * server and posts them back when the screen is left. getData sends the stored token, and a
 * successful reply is passed through handler to jsonData, which copies the four flags into fields
 * and paints each button. Taps flip a flag and its drawable through setButtonBackground. The top
 * back label and the system back key both call updateUserPrivacy before closing, sending whatever
 * the four fields hold at that moment.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.AsyncHttpConnection.CallbackListener;
import com.dormeto.androidjj.common.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyActivity extends Activity implements OnClickListener {
	private static final String TAG = "SetActivity";
	private static final int RESULT_OK = 1;
	private static final int RESULT_FAIL = 0;
	/**
	 * Each status is 1 for on and any other value for off; all four stay 0 until jsonData fills
	 * them from the server reply.
	 */
	private int group_status;
	private int system_status;
	private int stranger_status;
	private int member_status;
	/**
	 * Created on the main thread, so handleMessage, and thus jsonData, runs on the main looper,
	 * where the buttons may be touched. The message object carries the raw response string.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			jsonData(result);
		}
	};
	private Activity activity;
	private Button orginMessButton;
	private Button systemMessButton;
	private Button strangerMessButton;
	private Button communityMemberMessButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_set_activity);
		((AppApplication) getApplication()).activities.add(this);
		activity = PrivacyActivity.this;
		initTop();
		initView();
	}

	/**
	 * getData runs before the buttons are looked up, and this order still works: its reply reaches
	 * jsonData only through the handler, after onCreate has returned and all four button fields
	 * are set.
	 */
	private void initView() {
		getData();
		orginMessButton = (Button) findViewById(R.id.ogrin_mess_btn_set);
		orginMessButton.setOnClickListener(this);
		systemMessButton = (Button) findViewById(R.id.system_mess_btn_set);
		systemMessButton.setOnClickListener(this);
		strangerMessButton = (Button) findViewById(R.id.all_stranger_mess_btn_set);
		strangerMessButton.setOnClickListener(this);
		communityMemberMessButton = (Button) findViewById(R.id.community_member_mess_btn_set);
		communityMemberMessButton.setOnClickListener(this);
	}

	private void initTop() {
		TextView top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("隐私设置");
		top_content.setTextSize(20);
		TextView top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Saves before finishing, the same as onBackPressed, so both ways out of the
				// screen upload the current toggles.
				updateUserPrivacy();
				finish();
			}
		});
		TextView top_share = (TextView) findViewById(R.id.top_share);
		top_share.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		updateUserPrivacy();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Each branch stores the toggled value back in the field that matches the tapped button,
		// so the next upload sends it.
		switch (v.getId()) {
			case R.id.ogrin_mess_btn_set:
				group_status = setButtonBackground(v, group_status);
				break;
			case R.id.system_mess_btn_set:
				system_status = setButtonBackground(v, system_status);
				break;
			case R.id.all_stranger_mess_btn_set:
				stranger_status = setButtonBackground(v, stranger_status);
				break;
			case R.id.community_member_mess_btn_set:
				member_status = setButtonBackground(v, member_status);
				break;
		}
	}

	/**
	 * Flips a flag and returns the new value: 1 becomes 0 with the off drawable, while 0 or any
	 * other value becomes 1 with the on drawable. Callers must assign the result, because the int
	 * argument is only a copy.
	 */
	private int setButtonBackground(View view, int isSetOk) {
		if (isSetOk == 1) {
			isSetOk = 0;
			view.setBackground(getResources().getDrawable(R.drawable.set_button_no));
		} else {
			isSetOk = 1;
			view.setBackground(getResources().getDrawable(R.drawable.set_button_yes));
		}
		return isSetOk;
	}

	/**
	 * Posts the token and the four flags; the empty callback means the reply, success or failure,
	 * is never looked at.
	 */
	private void updateUserPrivacy() {
		Map<Object, Object> op = new HashMap<Object, Object>();
		// A missing token is sent as an empty string.
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("group", group_status);
		op.put("system", system_status);
		op.put("stranger", stranger_status);
		op.put("member", member_status);

		AsyncHttpConnection conn = new AsyncHttpConnection();
		conn.post("https://api.service.example/api/user/update-privacy", HttpMethod.getParams(this, op),
				new CallbackListener() {

					@Override
					public void callBack(String result) {
					}
				});

	}

	/**
	 * 请求的网络数据
	 */
	private void getData() {
		Map<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		AsyncHttpConnection conn = new AsyncHttpConnection();
		conn.post("https://api.service.example/api/user/privacy", HttpMethod.getParams(this, op),
				new CallbackListener() {

					@Override
					public void callBack(String result) {
						try {
							JSONObject obj = new JSONObject(result);
							// Only a reply whose status is success is forwarded. Other replies and
							// unparsable text are dropped, leaving the toggles at their defaults.
							if (obj.optString("status").equals("success")) {
								Message msg = new Message();
								msg.obj = result;
								handler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 服务器请求回来的json数据进行解析，并设置样式
	 * 
	 * @param result
	 */
	protected void jsonData(String result) {
		try {
			// Reads only the first object of the privacy array. If the array is empty,
			// getJSONObject throws JSONException, which is caught and leaves the fields and
			// buttons as they were.
			JSONArray array = new JSONObject(result).optJSONArray("privacy");
			JSONObject ob = array.getJSONObject(0);
			// optInt yields 0 for a missing key, so an absent flag shows as off. For example, a
			// privacy entry holding only group set to 1 turns group on and the other three off.
			group_status = ob.optInt("group");
			system_status = ob.optInt("system");
			stranger_status = ob.optInt("stranger");
			member_status = ob.optInt("member");
			if (group_status == 1) {
				orginMessButton.setBackground(getResources().getDrawable(R.drawable.set_button_yes));
			} else {
				orginMessButton.setBackground(getResources().getDrawable(R.drawable.set_button_no));
			}
			if (system_status == 1) {
				systemMessButton.setBackground(getResources().getDrawable(R.drawable.set_button_yes));
			} else {
				systemMessButton.setBackground(getResources().getDrawable(R.drawable.set_button_no));
			}
			if (stranger_status == 1) {
				strangerMessButton.setBackground(getResources().getDrawable(R.drawable.set_button_yes));
			} else {
				strangerMessButton.setBackground(getResources().getDrawable(R.drawable.set_button_no));
			}
			if (member_status == 1) {
				communityMemberMessButton.setBackground(getResources().getDrawable(R.drawable.set_button_yes));
			} else {
				communityMemberMessButton.setBackground(getResources().getDrawable(R.drawable.set_button_no));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
