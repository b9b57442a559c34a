/*
 * Shows a paged, pull-to-refresh list of comments for the activity id passed in the intent, and
 * opens a compose screen to add one. Start and PageCount form the offset and size sent to the
 * comments endpoint. Refresh resets Start to 0, while load-more advances it by one page, each
 * after a two-second delay. jsonData turns the response into CommentsItem rows, replaces or
 * extends listComments, and hands the list back to the adapter. Leaving by the back arrow or the
 * back key sets result 101 with the launching intent.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.adapter.CommentAsapter;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.CommentsItem;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentlistActivity extends Activity implements View.OnClickListener
{

	private PullRefreshListView commentlistview;
	/**
	 * Offset of the first comment to fetch; 0 means the first page, which makes jsonData replace
	 * the list rather than append to it.
	 */
	private int Start = 0;
	private int PageCount = AppConfig.pageSize;
	private List<CommentsItem> listComments = new ArrayList<CommentsItem>();
	private CommentAsapter commentlistAdapter;
	/**
	 * Set by refresh and load-more so that the response handlers know to stop the list's spinners
	 * through onLoad.
	 */
	private boolean isLoad = false;
	Handler handler = new Handler();
	private TextView addcomment;
	private String activityId;
	private TextView top_back, top_content, top_share;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commentlist_activity);
		((AppApplication) getApplication()).activities.add(this);

		// initView must run before intData, because intData attaches the adapter to the list view
		// found here; intData must run before getData, which sends the activityId it reads.
		initView();
		intData();
		initTop();

		getData();

	}

	private void intData()
	{
		intent = getIntent();
		activityId = intent.getStringExtra("activityId");

		commentlistAdapter = new CommentAsapter(CommentlistActivity.this, listComments, commentlistview);
		commentlistview.setAdapter(commentlistAdapter);
	}

	private void initView()
	{

		commentlistview = (PullRefreshListView) findViewById(R.id.commentlistview);
		commentlistview.setPullLoadEnable(true);
		commentlistview.setPullRefreshEnable(true);
		commentlistview.setXListViewListener(new PullRefreshListView.IXListViewListener()
		{

			@Override
			public void onRefresh()
			{

				handler.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{

						isLoad = true;
						Start = 0;
						listComments.clear();
						getData();
					}
				}, 2000);
			}

			@Override
			public void onLoadMore()
			{
				handler.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{

						// Example: with a page size of 10, after two load-mores Start is 20,
						// asking for the comments after the first twenty.
						Start = Start + PageCount;
						isLoad = true;
						getData();
					}
				}, 2000);

			}
		});

		addcomment = (TextView) findViewById(R.id.addcomment);
		addcomment.setOnClickListener(this);

	}

	/**
	 * Function：设置头部信息
	 */
	private void initTop()
	{
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("评论列表");
		top_content.setTextSize(20);
		top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Result 101 is returned with the intent that started this screen.
				CommentlistActivity.this.setResult(101, intent);
				finish();
			}
		});
		top_share = (TextView) findViewById(R.id.top_share);
		top_share.setVisibility(View.GONE);
		top_share.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.addcomment:
				Intent sendIntent = new Intent(CommentlistActivity.this, SendCommentActivity.class);
				sendIntent.putExtra("activityId", activityId);
				// Request code 11 is not checked on return; onActivityResult only looks at the
				// result code.
				startActivityForResult(sendIntent, 11);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (resultCode)
		{
			case 101:
				// Start 0 makes jsonData replace the list wholesale, so the old rows need no
				// explicit clear before the reload.
				Start = 0;
				getData();
				break;
		}
	}

	private void getData()
	{

		HashMap<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("activityId", activityId);
		op.put("start", Start);
		op.put("pageCount", PageCount);
		new AsyncHttpConnection().post("https://app-api.example/api/activity/comments", HttpMethod.getParams(CommentlistActivity.this, op), new AsyncHttpConnection.CallbackListener()
		{
			@Override
			public void callBack(String result)
			{
				Logger.getInstance().e("result", result);
				try
				{
					JSONObject jb = new JSONObject(result);

					// A non-success status turns off both pull gestures; a later successful
					// jsonData turns load-more back on but not refresh.
					if (jb.optString("status").equals("success"))
					{
						JSONArray dataArray = jb.optJSONArray("data");
						jsonData(dataArray);
					}
					else
					{
						Toast.makeText(CommentlistActivity.this, jb.optString("msg"), Toast.LENGTH_LONG).show();
						commentlistview.setPullLoadEnable(false);
						commentlistview.setPullRefreshEnable(false);
						if (isLoad)
						{
							onLoad();
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					if (isLoad)
					{
						onLoad();
					}
					Toast.makeText(CommentlistActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
			}
		}

				);

	}

	/**
	 * Function: 设置列表数据
	 * @param dataArray
	 */
	protected void jsonData(JSONArray dataArray)
	{
		List<CommentsItem> temlist = new ArrayList<CommentsItem>();
		for (int i = 0; i < dataArray.length(); i++)
		{
			JSONObject data = dataArray.optJSONObject(i);
			int commentsId = data.optInt("id");
			String content = data.optString("content");
			String createTime = data.optString("createTime");
			String picKeys = data.optString("picKeys");
			// Each comment's author fields come from its nested user object; the last two
			// CommentsItem arguments are always 0 here.
			JSONObject user = data.optJSONObject("user");
			String name = user.optString("name");
			String picKey = user.optString("picKey");
			String nickname = user.optString("nickname");
			int id = user.optInt("id");
			CommentsItem item = new CommentsItem(commentsId, content, id, picKeys, createTime, name, picKey, nickname, 0, 0);
			temlist.add(item);
		}
		// On the first page the field is pointed at the new list, and adapter.update below passes
		// that new reference to the adapter.
		if (Start == 0)
		{
			listComments = temlist;
		}
		else
		{
			listComments.addAll(temlist);
		}
		// Example: with a page size of 10, getting 7 rows means no further page, so load-more is
		// disabled; exactly 10 rows keeps it on.
		if (temlist.size() < PageCount)
		{
			commentlistview.setPullLoadEnable(false);
		}
		else
		{
			commentlistview.setPullLoadEnable(true);
		}

		if (isLoad)
		{
			onLoad();
		}
		commentlistAdapter.update(CommentlistActivity.this, listComments, commentlistview);
	}

	public void onLoad()
	{
		// Stops both spinners and labels the list with the current local time, formatted as
		// yyyy-MM-dd HH:mm:ss.
		long time = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date refreshDate = new Date(time);
		String refreshTime = format.format(refreshDate);
		commentlistview.stopRefresh();
		commentlistview.stopLoadMore();
		commentlistview.setRefreshTime(refreshTime);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean f = false;
		// The back key sets result 101 and finishes, returning false; every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			CommentlistActivity.this.setResult(101, intent);
			finish();
		}
		else
		{
			f = super.onKeyDown(keyCode, event);
		}
		return f;
	}

}
