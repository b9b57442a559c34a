/*
 * Lets the signed-in user edit the profile values kept in AppConfig.prefs: avatar, nickname, sex,
 * age, interests and signature. onCreate fills the views from those preferences. The header's
 * confirm button posts the edited values to the update endpoint, and updateUserListener writes the
 * profile the server returns back into the preferences before closing the screen. Avatar changes
 * go from showPop through the camera or gallery, a 300 by 300 crop and onActivityResult, which
 * uploads the image so listener can keep the new picKey for the next update.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.Interface.Interface;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyFileUpload;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.InterestParameterchildren;
import com.dormeto.androidjj.widget.AppChooseDialog;
import com.dormeto.androidjj.widget.CircleImageDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivity extends Activity implements View.OnClickListener {
	private Activity			activity;
	private ImageView			imv_head;
	private EditText			userNameEditText, ageEdit, signatureEdit;
	private String				userName, signature;
	private int					sex, age;
	private RelativeLayout		sexLayout, interestLayout;
	private TextView			sexTxt, interestTxt, updatePwdTxt;
	/**
	 * picKey starts empty, so the update request leaves it out until an upload succeeds.
	 * interestsId is a list of ids each followed by a comma, e.g. "3,7,".
	 */
	private String				fileName, picKey = "", interestsId = "";
	// 图片存放的路径
	private String				temPath = "/sdcard/jinjin/temp.png";
	// 顶部布局
	private TextView			top_back, top_share, top_content;
	/**
	 * Holds the filesystem path of the gallery image, read from the media store cursor.
	 */
	private String				filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_information_activity);
		((AppApplication) this.getApplication()).activities.add(this);
		// Kept so the anonymous listeners and callbacks can use the activity as their Context.
		activity = this;
		initTop();
		initView();
	}

	private void initView() {
		imv_head = (ImageView) findViewById(R.id.imv_head);
		imv_head.setOnClickListener(this);
		// The URL is the image endpoint plus the stored picKey. With no stored key, only the base
		// URL is requested.
		String userLogoUrl = "https://app-server.example/image/get/" + AppConfig.prefs.getString("picKey", "");
		// loadDrawable can return a cached drawable at once; otherwise the image arrives later
		// through imageLoaded. Both paths show it as a CircleImageDrawable.
		Drawable cacheDrawable = AsyncImageLoaderLocal.getInstance().loadDrawable(userLogoUrl,
				new AsyncImageLoaderLocal.ImageCallback() {

					public void imageLoaded(Drawable imageDrawable, String imageUrl, String position) {
						if (imageDrawable != null) {
							CircleImageDrawable circleImageDrawable = new CircleImageDrawable(
									FunctionUtils.drawable2Bitmap(imageDrawable));
							imv_head.setImageDrawable(circleImageDrawable);
						}
					}
				});
		if (cacheDrawable != null) {
			CircleImageDrawable circleImageDrawable = new CircleImageDrawable(
					FunctionUtils.drawable2Bitmap(cacheDrawable));
			imv_head.setImageDrawable(circleImageDrawable);
		}

		userNameEditText = (EditText) findViewById(R.id.usernameEdit);
		userNameEditText.setText(AppConfig.prefs.getString("nickname", ""));

		sexLayout = (RelativeLayout) findViewById(R.id.sexLayout);
		sexLayout.setOnClickListener(this);
		sexTxt = (TextView) findViewById(R.id.sexTxt);
		// Sex is stored as an int. 1 shows the first label, and any other value, including the
		// default 0, shows the second.
		sex = AppConfig.prefs.getInt("sex", 0);
		sexTxt.setText(AppConfig.prefs.getInt("sex", 0) == 1 ? "男" : "女");

		ageEdit = (EditText) findViewById(R.id.ageEdit);
		// Age defaults to 0 when it was never stored, so the field then shows "0".
		ageEdit.setText(String.valueOf(AppConfig.prefs.getInt("age", 0)));

		interestLayout = (RelativeLayout) findViewById(R.id.interestLayout);
		interestLayout.setOnClickListener(this);
		interestTxt = (TextView) findViewById(R.id.interestTxt);

		try {
			// An empty or non-array stored string throws JSONException and leaves the interest
			// text blank. Parsing also adds to interestsId as a side effect.
			JSONArray interestArray = new JSONArray(AppConfig.prefs.getString("interests", ""));
			List<InterestParameterchildren> list = jsoninterest(interestArray);

			// Every name is followed by a comma, so interests "a" and "b" display as "a,b,".
			StringBuffer sb = new StringBuffer();
			for (InterestParameterchildren interestParameterchildren : list) {
				sb.append(interestParameterchildren.getName() + ",");
			}
			interestTxt.setText(sb.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		signatureEdit = (EditText) findViewById(R.id.signatureEdit);
		signatureEdit.setText(AppConfig.prefs.getString("signature", ""));

		updatePwdTxt = (TextView) findViewById(R.id.updatePwdText);
		updatePwdTxt.setOnClickListener(this);

	}

	/**
	 * Turns each array element into an InterestParameterchildren, using the opt defaults (0 or an
	 * empty string) for missing keys. Each id plus a comma is appended to the interestsId field
	 * instead of being returned.
	 */
	private List<InterestParameterchildren> jsoninterest(JSONArray interest) {
		List<InterestParameterchildren> childrenlist = new ArrayList<InterestParameterchildren>();
		for (int i = 0; i < interest.length(); i++) {
			JSONObject parm = interest.optJSONObject(i);
			int id = parm.optInt("id");
			String name = parm.optString("name");
			int level = parm.optInt("level");
			int parentId = parm.optInt("parentId");
			String picKey = parm.optString("picKey");
			int ordinal = parm.optInt("ordinal");
			InterestParameterchildren ipc = new InterestParameterchildren(id, name, level, parentId, picKey, ordinal);
			childrenlist.add(ipc);
			// interestsId is appended to and never reset here, so each call extends whatever the
			// field already holds.
			interestsId += ipc.getId() + ",";
		}
		return childrenlist;
	}

	private void initTop() {
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("编辑个人信息");
		top_content.setTextSize(20f);

		top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		top_share = (TextView) findViewById(R.id.top_share);
		top_share.setVisibility(View.VISIBLE);
		// The share button is reused as a text-only confirm button, so its background is cleared.
		top_share.setBackground(null);
		top_share.setText("确定");
		top_share.setPadding(0, 0, 10, 0);

		top_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = userNameEditText.getText().toString().trim();
				// The pattern is one character class of ASCII and full-width punctuation. find()
				// rejects the nickname if any one of those characters appears anywhere: "tom!" is
				// rejected, while "tom_1" passes because underscore is not in the class.
				String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(name);
				if (m.find()) {
					Toast.makeText(activity, "昵称不符合规范！", Toast.LENGTH_LONG).show();
				} else {
					// The loading dialog stays up until updateUserListener dismisses it.
					FunctionUtils.showLoadingDialog(activity);
					HashMap<Object, Object> params = new HashMap<Object, Object>();
					params.put("token", AppConfig.prefs.getString("token", ""));
					if (!picKey.isEmpty()) {
						params.put("picKey", picKey);
					}
					// Sex is sent as an int, while age is sent as the raw field text without a
					// numeric check here.
					params.put("sex", sex);
					params.put("age", ageEdit.getText().toString());
					params.put("signature", signatureEdit.getText().toString());
					params.put("nickname", userNameEditText.getText().toString().trim());
					// Holds the comma-joined ids from the stored profile or from the interest
					// chooser, whichever set it last.
					params.put("interestIds", interestsId);
					AsyncHttpConnection asyncHttpConnection = new AsyncHttpConnection();
					asyncHttpConnection.post("https://app-server.example/api/user/update", HttpMethod.getParams(activity, params),
							updateUserListener);
				}
			}
		});
	}

	/**
	 * The dialog is dismissed first so it closes on every path. A result equal to "fail" shows the
	 * network error toast. Otherwise the server msg is shown, and only a "success" status saves
	 * the returned profile and closes the screen.
	 */
	private AsyncHttpConnection.CallbackListener	updateUserListener	=
																				new AsyncHttpConnection.CallbackListener() {

																					@Override
																					public void callBack(String result) {
																						Logger.getInstance().e("result",
																								result);
																						FunctionUtils.dissmisLoadingDialog();
																						if (!"fail".equals(result)) {
																							try {
																								JSONObject OB = new JSONObject(
																										result);
																								Toast.makeText(activity,
																										OB.optString("msg") +
																												"",
																										Toast.LENGTH_SHORT).show();
																								if (OB.optString("status").equals("success")) {
																									Jsondata(OB);
																									finish();
																								}
																							} catch (JSONException e) {
																								e.printStackTrace();
																							}
																						} else {
																							Toast.makeText(
																									activity,
																									getString(R.string.network_error),
																									Toast.LENGTH_SHORT).show();
																						}
																					}
																				};

	/**
	 * Copies the reply's "info" object into the preferences in one commit, so the stored values
	 * are the server's, not the edited fields. Interests are rewritten only when the reply has an
	 * array, and parsing them appends to interestsId again. The locals hide the picKey and sex
	 * fields, which stay unchanged.
	 */
	protected void Jsondata(JSONObject obj) {
		JSONObject data = obj.optJSONObject("info");
		int id = data.optInt("id");
		String name = data.optString("name");
		String picKey = data.optString("picKey");
		int sex = data.optInt("sex");
		int age = data.optInt("age");
		JSONArray interests = data.optJSONArray("interests");
		if (interests != null) {
			jsoninterest(interests);
		}
		String signature = data.optString("signature");
		SharedPreferences.Editor editor = AppConfig.prefs.edit();
		editor.putInt("id", id);
		editor.putString("name", name);
		editor.putString("picKey", picKey);
		editor.putInt("sex", sex);
		editor.putInt("age", age);
		editor.putString("signature", signature);
		if (interests != null) {
			editor.putString("interests", interests.toString());
		}
		editor.putString("nickname", data.optString("nickname"));
		// commit writes synchronously, so the values are stored before updateUserListener calls
		// finish().
		editor.commit();

	}

	@Override
	public void onClick(View v) {
		// Handles clicks on the avatar, sex row, interest row and password link, all of which
		// initView registers to this activity.
		switch (v.getId()) {
		// 选择爱好
			case R.id.interestLayout:
				startChooseActivity();
				break;
			// 修改头像
			case R.id.imv_head:
				showPop();
				break;
			// 选择性别
			case R.id.sexLayout:
				// The dialog opens with the current sex selected. The position the callback
				// returns becomes the new value, with 1 mapping to the first label as in initView.
				AppChooseDialog dialog = new AppChooseDialog(activity, "性别", "男", "女", sex, R.style.alert_dialog,
						new Interface.AppChooseDialogCallbackListener() {

							@Override
							public void callBack(int position) {
								sex = position;
								sexTxt.setText(sex == 1 ? "男" : "女");
							}
						});
				dialog.show();
				break;
			// 修改密码
			case R.id.updatePwdText:
				startActivity(new Intent(activity, UpdatePasswordActivity.class));
				break;
			default:
				break;
		}
	}

	/**
	 * 启动兴趣选择界面
	 */
	private void startChooseActivity() {
		Intent intent = new Intent(activity, ChooseInterestActivity.class);
		// 10001 is the request code here. onActivityResult also requires it as the result code
		// before it reads the chooser's "id" and "name" extras.
		intent.putExtra("tag", 10);
		activity.startActivityForResult(intent, 10001);
	}

	/**
	 * Position 1 opens the gallery picker and position 2 the camera; any other position does
	 * nothing. The camera file name is kept in fileName so the crop step can find the photo.
	 */
	private void showPop() {
		AppChooseDialog dialog = new AppChooseDialog(activity, "选择", "相册", "相机", 0, R.style.alert_dialog,
				new Interface.AppChooseDialogCallbackListener() {

							@Override
							public void callBack(int position) {
								switch (position) {
								// 从图库中选择
									case 1:
										FunctionUtils.startPicSelect(activity);
										break;
									// 直接进行拍照
									case 2:
										fileName = "comment_" + FunctionUtils.getDate() + ".jpg";
										FunctionUtils.startCameraAction(activity, fileName);
										break;
								}
							}
						});
			dialog.show();
	}

	/**
	 * The checks are independent, not alternatives, so more than one branch can run for a single
	 * return. 20002 shows and uploads the image at temPath. 20001 and a gallery result with
	 * request code 10001 both go to the 300 by 300 crop. A result code of 10001 also takes the
	 * interest choice.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 20002 && resultCode == RESULT_OK) {// 系统返回的图片
			File file = new File(temPath);
			if (file.length() > 0 && !file.getPath().equals("")) {
				temPath = file.getPath();
			}
			// The round avatar is shown before the upload, so the display changes whatever the
			// upload returns.
			imv_head.setImageDrawable(new CircleImageDrawable(BitmapFactory.decodeFile(temPath)));
			updateImag();
		}

		// Runs only when both codes equal 10001. The returned ids replace interestsId outright
		// instead of being appended.
		if ((requestCode == resultCode) && (resultCode == 10001)) {
			interestsId = data.getStringExtra("id");
			interestTxt.setText(data.getStringExtra("name"));
		}

		// 切图
		if (requestCode == 20001 && resultCode == RESULT_OK) {
			File file = new File(FunctionUtils.getFilePath(), fileName);
			// Finds the camera photo under FunctionUtils.getFilePath() by the name showPop set, so
			// fileName must still hold it when this result arrives. temPath is passed along, and
			// the 20002 branch reads from that path.
			FunctionUtils.startPhotoZoom(activity, temPath, Uri.fromFile(file), 300, 300);
		}
		// 从图库中选择切图
		if (requestCode == 10001 && data != null) {
			if (data.getData() != null) {
				Uri originalUri = data.getData();
				if (null != originalUri) {
					try {
						String[] proj = { MediaColumns.DATA };
						// managedQuery turns the content Uri into its DATA column, the on-disk
						// path. Any exception here, including one from a null cursor, shows a
						// toast instead of cropping.
						Cursor cursor = activity.managedQuery(originalUri, proj, null, null, null);
						int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
						System.out.println("706-------------camera------" + column_index);
						cursor.moveToFirst();
						filePath = cursor.getString(column_index);
						FunctionUtils.startPhotoZoom(activity, temPath, Uri.fromFile(new File(filePath)), 300, 300);
					} catch (Exception e) {
						Toast.makeText(activity, "获取图片失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * 头像上传结果回调
	 */
	private AsyFileUpload.FileUploadCallBackLisenter	listener	= new AsyFileUpload.FileUploadCallBackLisenter() {

														@Override
														public void callBack(String value) {
															// On success the returned picKey is kept for the
															// next profile update. A failure status shows the
															// server message and leaves picKey as it was.
															Logger.getInstance().e("fileUpload", value);
															try {
																JSONObject obj = new JSONObject(value);
																if (obj.optString("status").equals("success")) {
																	picKey = obj.optString("picKey");
																} else {
																	Toast.makeText(activity, obj.optString("msg"),
																			Toast.LENGTH_LONG).show();
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													};

	/**
	 * Sends temPath with the token in the query string. The path comes first and the URL second in
	 * the execute arguments, and listener receives the reply.
	 */
	private void updateImag() {
		AsyFileUpload asyFileUpload = new AsyFileUpload(listener);
		String[] params =
				new String[] {
						temPath,
						"https://app-server.example/image/upload?token="
								+ AppConfig.prefs.getString("token", "") };
		asyFileUpload.execute(params);
	}

}
