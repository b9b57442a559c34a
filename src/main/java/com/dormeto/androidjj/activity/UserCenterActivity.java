/*
 * Shows a participant's profile. It reads "id" and "activityId" from the launching intent and
 * posts them with the stored token. JsonData then fills nickname, sex, age, signature, interest
 * labels and avatar from the reply. The avatar is drawn as a circle, and a box-blurred copy
 * becomes the header background. Tapping the avatar opens an image browser, and tapping the news
 * view opens the guest book for this user. getData runs before initView, while JsonData writes to
 * views that initView assigns, so the reply must be handled only after onCreate returns.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.utill.ImageUtill;
import com.dormeto.androidjj.widget.CircleImageDrawable;
import com.dormeto.androidjj.widget.ViewGroupLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends Activity implements View.OnClickListener {

	private RelativeLayout user_center_background;
	private TextView news;
	private ImageView user_center_img;
	private TextView nickname;
	private TextView sex;
	private TextView age;
	private TextView signature;
	private ViewGroupLabel label;
	private String userId;
	private String activityId;
    //上面标题部分
    private TextView top_content;
    private TextView top_back;
    private TextView top_share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_activity);
		((AppApplication) getApplication()).activities.add(this);

		// initData must run first so userId and activityId are set when getData builds the
		// request.
		initData();
		getData();
		initView();
        initTop();
	}

	private void initData() {
		Intent intent = getIntent();
		userId = intent.getStringExtra("id");
		activityId = intent.getStringExtra("activityId");

	}

	/**
	 * The cast requires a BitmapDrawable and throws ClassCastException for any other drawable
	 * type. One bitmap feeds both the circular avatar and the blurred background.
	 */
	private void changePhoto(Drawable imageDrawable) {
		BitmapDrawable bd = (BitmapDrawable) imageDrawable;
		Bitmap bitmap = bd.getBitmap();
		user_center_img.setImageDrawable(new CircleImageDrawable(bitmap));
		Drawable blurbitmap = ImageUtill.BoxBlurFilter(bitmap);
		user_center_background.setBackground(blurbitmap);
	}

	private void initView() {
		user_center_img = (ImageView) findViewById(R.id.user_center_img);
		label = (ViewGroupLabel) findViewById(R.id.label);
		news = (TextView) findViewById(R.id.news);
		news.setOnClickListener(this);
		user_center_background = (RelativeLayout) findViewById(R.id.user_center_background);
		nickname = (TextView) findViewById(R.id.nickname);
		sex = (TextView) findViewById(R.id.sex);
		signature = (TextView) findViewById(R.id.signature);
		age = (TextView) findViewById(R.id.age);

	}

	/**
	 * List<String>格式
	 * 
	 * @param list
	 */
	private void initLabel(List<String> list) {
		// Adds one TextView per string to the label group without removing existing children, so a
		// second call would show each label twice.
		for (int i = 0; i < list.size(); i++) {
			TextView labeItem = new TextView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels: 20 on the left and 20 below each label.
			lp.setMargins(20, 0, 0, 20);
			labeItem.setLayoutParams(lp);
			labeItem.setText(list.get(i));
			labeItem.setTextColor(getResources().getColor(R.color.b));
			labeItem.setTextSize(13);
			labeItem.setGravity(Gravity.CENTER);
			labeItem.setBackgroundResource(R.drawable.user_center_label);
			label.addView(labeItem);
		}
	}
    /**
     * 设置顶部标题栏内容
     */
    private void initTop(){
        top_content = (TextView)findViewById(R.id.top_content);
        top_content.setText("用户信息");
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.news:
			Intent intent = new Intent(this, GuestBookActivity.class);
			// The guest book receives the same user id under the key "userId".
			intent.putExtra("userId", userId);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void getData() {
		Map<Object, Object> op = new HashMap<Object, Object>();

		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("userId", userId);
		op.put("activityId", activityId);
		new AsyncHttpConnection().post("https://app-server.example/api/activity/joiner-info",
				HttpMethod.getParams(this, op),
				new AsyncHttpConnection.CallbackListener() {

					@Override
					public void callBack(String result) {
						Logger.getInstance().e("result", result);
						JSONObject obj;
						try {
							obj = new JSONObject(result);
							// optString returns "" for a missing status, so such a reply takes the
							// toast branch instead of throwing.
							if (obj.optString("status").equals("success"))
								JsonData(obj);
							else
								Toast.makeText(UserCenterActivity.this,
										obj.optString("msg"), Toast.LENGTH_LONG)
										.show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	protected void JsonData(JSONObject obj) {
		// Expects the reply to carry a "userInfo" object; optJSONObject returns null otherwise and
		// the next line would throw.
		JSONObject userInfo = obj.optJSONObject("userInfo");
		String nickname = userInfo.optString("nickname");
		String picKey = userInfo.optString("picKey");
		// optInt yields 0 for a missing field, so an absent sex shows "unknown" and an absent age
		// shows 0.
		int sex = userInfo.optInt("sex");
		String signature = userInfo.optString("signature");
		int age = userInfo.optInt("age");
		JSONArray interests = userInfo.optJSONArray("interests");
		List<String> list = new ArrayList<String>();
		if (interests != null) {
			for (int i = 0; i < interests.length(); i++) {
				// Each interest is expected to be an object whose "name" becomes a label text; a
				// missing name gives "".
				JSONObject intItem = interests.optJSONObject(i);
				String name = intItem.optString("name");
				list.add(name);
			}
		}
		if (list != null)
			initLabel(list);
		this.nickname.setText("用户名：\t" + nickname);
		String s = "";
		// 0 maps to "unknown", 1 to "male" and 2 to "female". Any other value leaves s empty, so
		// only the "sex:" label shows.
		switch (sex) {
		case 0:
			s = "未知";
			break;
		case 1:
			s = "男";
			break;
		case 2:
			s = "女";
			break;

		default:
			break;
		}
		this.sex.setText("性别：\t" + s);
		this.age.setText("年龄：\t" + age);
		this.signature.setText("个性签名：\t" + signature);

    	String url="https://app-server.example/image/get/" + picKey;
		// The drawable can come back from the call itself or through the callback, and both paths
		// go through changePhoto.
		Drawable imgs = AsyncImageLoaderLocal.getInstance().loadDrawable(url,
				new AsyncImageLoaderLocal.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl, String position) {
						if (imageDrawable != null) {
							changePhoto(imageDrawable);
						}
					}
				});

		if (imgs != null)
			changePhoto(imgs);
		
		// Declared final so the click listener can capture it; the browser opens at index 0, the
		// only URL in the list.
		final  ArrayList<String> urls=new ArrayList<String>();
		urls.add(url);
		user_center_img.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				FunctionUtils.imageBrower(UserCenterActivity.this, 0, urls);
			}});
		
	}
}
