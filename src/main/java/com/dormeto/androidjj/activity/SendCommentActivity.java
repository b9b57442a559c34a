/*
 * Composes a comment with text and attached pictures for the activity whose id arrives in the
 * starting intent. Picking a picture adds its path to picPaths, which backs the grid adapter, and
 * uploads it at once. Each successful upload adds a picKey and file path entry to idList, and
 * deleting a picture removes its entry. SendComment posts only when every shown picture has a key,
 * joining the keys with commas. On success it returns result code 101 to the caller and finishes.
 * The grid cell one past the last picture opens the picture picker.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.adapter.AddCommnetGridAdapter;
import com.dormeto.androidjj.adapter.AddCommnetGridAdapter.DeleteImgCallBackListener;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyFileUpload;
import com.dormeto.androidjj.common.http.AsyFileUpload.FileUploadCallBackLisenter;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.AsyncHttpConnection.CallbackListener;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.widget.PicGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendCommentActivity extends Activity implements OnClickListener {
	private Activity activity;
	private TextView top_content;
	private TextView top_back;
	private TextView top_share;
	private EditText content;
	private PicGridView commentgridview;
	/**
	 * Local paths of attached pictures, shared with gridAdapter. A path is added as soon as its
	 * picture is chosen, before its upload finishes.
	 */
	public List<String> picPaths = new ArrayList<String>();
	private String filePath;
	/**
	 * Name of a file under getFilePath that onResume adds to the grid when set. The add cell
	 * clears it before opening the picker.
	 */
	public String fileName;
	private String activityId;
	/**
	 * One map per finished upload, holding picKey and the local file path. SendComment treats its
	 * size matching picPaths as the sign that all uploads are done.
	 */
	private List<HashMap<String, String>> idList = new ArrayList<HashMap<String, String>>();
	private Intent intent;
	public AddCommnetGridAdapter gridAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendcomment);
		activity = this;
		((AppApplication) getApplication()).activities.add(this);
		initdata();
		initView();
		initTop();
	}

	private void initdata() {
		intent = getIntent();
		activityId = intent.getStringExtra("activityId");
	}

	private void initTop() {
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("评论");
		top_content.setTextColor(getResources().getColor(R.color.b));
		top_content.setTextSize(20);
		top_back = (TextView) findViewById(R.id.top_back);
		top_back.setText("取消");
		top_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top_back.setTextColor(getResources().getColor(R.color.b));
		top_back.setBackgroundColor(Color.parseColor("#F2F2F4"));
		top_share = (TextView) findViewById(R.id.top_share);
		top_share.setText("发送");
		top_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SendComment();
			}
		});
		top_share.setTextColor(getResources().getColor(R.color.b));
		top_share.setBackgroundColor(Color.parseColor("#F2F2F4"));
	}

	private void initView() {
		commentgridview = (PicGridView) findViewById(R.id.commentgridview);
		gridAdapter = new AddCommnetGridAdapter(this, picPaths, commentgridview,
				new DeleteImgCallBackListener() {

					@Override
					public void onDelete(String imgKey) {
						// Removes only the first entry whose file path contains the key given by
						// the adapter, then stops.
						for (int i = 0; i < idList.size(); i++) {
							if (idList.get(i).get("file").contains(imgKey)) {
								idList.remove(i);
								break;
							}
						}
					}
				});
		commentgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		commentgridview.setAdapter(gridAdapter);
		commentgridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cell at index picPaths.size() is the one after the last picture. With two
				// pictures, position 2 opens the picker, and positions 0 and 1 do nothing here.
				if (position == picPaths.size()) {
					fileName = null;
					FunctionUtils.startPicSelect(SendCommentActivity.this);
				}
			}
		});
		content = (EditText) findViewById(R.id.content);
	}

	public String getFilePath() {
		// mkdir creates only the last folder level and does nothing if that folder already exists.
		// The path is returned either way.
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.PIC);
		file.mkdir();
		return file.getPath();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request 10001 are handled, and a result with no Uri is ignored.
		if (requestCode == 10001) {
			if (data == null || data.getData() == null) {
				return;
			} else {
				Uri originalUri = data.getData();
				if (originalUri != null) {
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						// Queries the MediaStore DATA column for the picked Uri to get a file
						// system path. Any failure here, such as a missing column or an empty
						// cursor, ends in the toast below and adds nothing.
						Cursor cursor = managedQuery(originalUri, proj, null, null, null);
						// 所选图片路径所在的列
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						System.out.println("706-------------camera------" + column_index);
						cursor.moveToFirst();
						// The path is shown right away, and its upload starts with 3 retries
						// allowed.
						picPaths.add(cursor.getString(column_index));
						gridAdapter.notifyDataSetChanged();
						imgUpload(cursor.getString(column_index), 3);
					} catch (Exception e) {
						Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
					}
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	protected void SendComment() {
		FunctionUtils.showLoadingDialog(this);
		String imageIds = "";
		// Sending is refused while any picture lacks a key. Keys are joined in idList order: keys
		// a and b give a,b, and no pictures give an empty string.
		if (idList.size() == picPaths.size()) {
			for (int i = 0; i < idList.size(); i++) {
				if (i == idList.size() - 1)
					imageIds += idList.get(i).get("picKey");
				else
					imageIds += idList.get(i).get("picKey") + ",";
			}
			Map<Object, Object> op = new HashMap<Object, Object>();
			op.put("token", AppConfig.prefs.getString("token", ""));
			op.put("activityId", activityId);
			op.put("content", content.getText().toString());
			op.put("imageIds", imageIds);

			AsyncHttpConnection conn = new AsyncHttpConnection();
			conn.post("https://api.service.example/api/activity/publish-comment", HttpMethod.getParams(this, op),
					new CallbackListener() {

						@Override
						public void callBack(String result) {
							Logger.getInstance().e("result", result);
							try {
								JSONObject obj = new JSONObject(result);
								if (obj.optString("status").equals("success")) {
									// Code 101 together with the starting intent tells the caller
									// that a comment was published.
									setResult(101, intent);
									finish();
								} else {
									Toast.makeText(SendCommentActivity.this, obj.optString("msg"), Toast.LENGTH_LONG).show();
								}
								// The loading dialog is closed on every reply path, including the
								// catch for bad JSON.
								FunctionUtils.dissmisLoadingDialog();
							} catch (JSONException e) {
								e.printStackTrace();
								FunctionUtils.dissmisLoadingDialog();
								Toast.makeText(SendCommentActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
							}
						}
					});
		} else {
			Toast.makeText(this, "图片未上传完成，请重试！", Toast.LENGTH_SHORT).show();
			FunctionUtils.dissmisLoadingDialog();
		}
	}

	/**
	 * Records the returned picKey against fileName rather than against a picked path. When status
	 * is not success, it shows the server message instead.
	 */
	AsyFileUpload.FileUploadCallBackLisenter listener = new AsyFileUpload.FileUploadCallBackLisenter() {

		@Override
		public void callBack(String value) {
			Logger.getInstance().e("fileUpload", value);
			try {
				JSONObject obj = new JSONObject(value);
				if (obj.optString("status").equals("success")) {
					Logger.getInstance().e("key", obj.optString("picKey"));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("picKey", obj.optString("picKey"));
					map.put("file", fileName);
					idList.add(map);
				} else {
					Toast.makeText(SendCommentActivity.this, obj.optString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 图片的上传，失败时重新上传，最多 tries 次
	 * @param filePath
	 */
	private void imgUpload(String filePath, int tries) {
		// The token travels in the query string of the upload URL, and the file path is the first
		// parameter.
		String[] params = new String[] { filePath, "https://api.service.example/image/upload?token=" + AppConfig.prefs.getString("token", "") };
		new AsyFileUpload(new FileUploadCallBackLisenter() {

			@Override
			public void callBack(String value) {
				Logger.getInstance().e("picKey", value);
				// A result of exactly fail triggers another call with one fewer try; any other
				// value is parsed for picKey without checking its status. This gives one first
				// attempt plus up to tries retries: starting from 3, the calls run with 3, 2, 1
				// and 0. After that, a failure is dropped and SendComment keeps refusing to send.
				if (!"fail".equals(value)) {
					try {
						JSONObject jsObj = new JSONObject(value);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("picKey", jsObj.optString("picKey"));
						map.put("file", filePath);
						// filePath is the method parameter, the same string added to picPaths,
						// which onDelete later matches against.
						idList.add(map);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (tries > 0) {
					imgUpload(filePath, tries - 1);
				}
			}
		}).execute(params);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A captured file counts only if it exists and is non-empty, because length() returns 0
		// for a missing file.
		if (fileName != null) {
			File file = new File(getFilePath(), fileName);
			if (file.length() > 0) {
				String path;
				if (!(path = file.getPath()).equals(""))
					picPaths.add(path);
				gridAdapter.notifyDataSetChanged();
			}
		}

	}
}
