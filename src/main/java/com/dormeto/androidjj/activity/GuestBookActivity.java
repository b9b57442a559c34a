/*
 * Lets the user type a message to another user, whose id arrives as the "userId" intent extra, and
 * posts it with the stored token when the top-right view is tapped. onCreate finds the input box,
 * then reads the extra, then builds the top bar. getData runs only from that send click. Its
 * callback closes the dialog and shows the server's "msg" text, and it finishes the activity only
 * when "status" equals "success".
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言activity
 * 
 */
public class GuestBookActivity extends Activity {
	/**
	 * Read once in initData; if the extra is missing it stays null and is still put into the
	 * request as receiveId.
	 */
	private String userId;
	private EditText content;
	private TextView top_content, top_back, top_share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guestbook_activity);
		((AppApplication) getApplication()).activities.add(this);
		initView();
		initData();
		initTop();
	}

	private void initView() {
		content = (EditText) findViewById(R.id.content);
	}

	private void getData() {
		Map<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("receiveId", userId);
		// The box is read at click time, so whatever it holds when send is tapped is posted,
		// including an empty string.
		op.put("content", content.getText().toString());
		new AsyncHttpConnection().post("https://app-server.example/api/user/send-message",
				HttpMethod.getParams(this, op),
				new AsyncHttpConnection.CallbackListener() {

					@Override
					public void callBack(String result) {
						Logger.getInstance().e("result", result);
						FunctionUtils.dissmisLoadingDialog();
						JSONObject obj;
						try {
							obj = new JSONObject(result);
							// On success the screen closes and the server's msg is toasted; on any
							// other status it stays open so the user can edit and send again.
							if (obj.optString("status").equals("success")) {
								finish();
								Toast.makeText(GuestBookActivity.this,
										obj.optString("msg"), Toast.LENGTH_LONG)
										.show();

							} else {
								Toast.makeText(GuestBookActivity.this,
										obj.optString("msg"), Toast.LENGTH_LONG)
										.show();

							}
						} catch (JSONException e) {
							// A body that is not valid JSON is only logged; the dialog was already
							// dismissed above, so the screen stays open with no message.
							e.printStackTrace();
						}
					}
				});
	}

	private void initData() {
		userId = getIntent().getStringExtra("userId");
	}

	private void initTop() {
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("留言");
		top_content.setTextColor(getResources().getColor(R.color.b));
		top_content.setTextSize(20);
		top_back = (TextView) findViewById(R.id.top_back);
		top_back.setText("取消");
		top_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top_back.setTextColor(getResources().getColor(R.color.b));
		top_back.setBackgroundColor(Color.parseColor("#F2F2F4"));
		top_share = (TextView) findViewById(R.id.top_share);
		top_share.setText("发送");
		top_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request is started before the dialog is shown; both happen on the same
				// click, and the callback's dismiss call closes it.
				getData();
				FunctionUtils.showLoadingDialog(GuestBookActivity.this);
			}
		});
		top_share.setBackgroundColor(Color.parseColor("#F2F2F4"));
		top_share.setTextColor(getResources().getColor(R.color.b));
	}

}
