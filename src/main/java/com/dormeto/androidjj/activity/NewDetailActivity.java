/*
 * Shows the messages for one item picked on the message list. onCreate reads type, typeId,
 * nickname and picKey from the launching Intent, titles the header with the nickname, and posts
 * type and typeId with the stored token to the read-message endpoint. The asynchronous callback
 * hands a successful JSON reply to JsonData, which rebuilds the shared list that the adapter
 * draws; on any other status it clears the list. Pull-down refresh repeats the same request after
 * two seconds, and the isload flag makes each later reply stop the list's spinner through onLoad.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.adapter.NewsAdapter;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.CommentsItem;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewDetailActivity extends Activity {

	private TextView top_content, top_back;
	private com.dormeto.androidjj.widget.pulllist.PullRefreshListView pullRefreshListView;
	private NewsAdapter newsadapte;
	private String nickname, picKey;
	private int type,typeId;
	private TextView top_share;
	/**
	 * The adapter holds this same list object, so the rows change by filling or clearing it and
	 * then calling notifyDataSetChanged.
	 */
	private List<CommentsItem> list = new ArrayList<CommentsItem>();
	private int start = 0;
	private int pageCount = 10;
	/**
	 * Only the pull listeners set this, and nothing resets it, so the first request never calls
	 * onLoad but every reply after a pull does.
	 */
	private Boolean isload = false;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);

		// Missing extras fall back to 0 or null and are sent or shown unchanged.
		type = getIntent().getIntExtra("type", 0);
		typeId = getIntent().getIntExtra("typeId", 0);
		nickname = getIntent().getStringExtra("nickname");
		picKey = getIntent().getStringExtra("picKey");

		initTop();
		initViews();
		readMessage(type,typeId);
		// With load-more off, only pull-down refresh can start another request.
		pullRefreshListView.setPullLoadEnable(false);

	}

	private void initViews() {
		pullRefreshListView = (PullRefreshListView) findViewById(R.id.newslist);
		newsadapte = new NewsAdapter(this, list, pullRefreshListView);
		pullRefreshListView.setAdapter(newsadapte);
		pullRefreshListView.setXListViewListener(new PullRefreshListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// The reload runs two seconds later on this activity's handler; start is reset but
				// readMessage does not send it.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isload = true;
						start = 0;
						readMessage(type,typeId);
					}

				}, 2000);
			}

			@Override
			public void onLoadMore() {
				// This repeats the refresh reload exactly; the list can only call it if load-more
				// is enabled, and onCreate turns it off.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isload = true;
						start = 0;
						readMessage(type,typeId);
					}

				}, 2000);
			}
		});
	}

	/**
	 * Ends both pull animations and labels the header with the current time, formatted as
	 * year-month-day hours:minutes:seconds.
	 */
	public void onLoad() {
		long time = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date refreshDate = new Date(time);
		String refreshTime = format.format(refreshDate);
		
		pullRefreshListView.stopRefresh();
		pullRefreshListView.stopLoadMore();
		pullRefreshListView.setRefreshTime(refreshTime);
	}

	private void initTop() {

		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setTextSize(20);
		top_content.setText(nickname);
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
	/**
	 * Builds the token, type and typeId map, turns it into request parameters with
	 * HttpMethod.getParams and posts it; the token is an empty string when none is stored.
	 */
	private void readMessage(int type, int typeId) {
		Map op = new HashMap();
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("type", type);
		op.put("typeId", typeId);
		AsyncHttpConnection async = new AsyncHttpConnection();
		async.post("https://api.example/api/user/read-message",
				HttpMethod.getParams(this, op), new AsyncHttpConnection.CallbackListener() {

					@Override
					public void callBack(String result) {
						
						try {
							JSONObject oj = new JSONObject(result);
							// Any status other than "success", including a missing one, empties
							// the screen.
							if(oj.optString("status").equals("success")){
								JsonData(oj);
							} else {
								list.clear();
								if (newsadapte != null) {
									newsadapte.notifyDataSetChanged();
								}
								if (isload) {
									onLoad();
								}
							}
						} catch (JSONException e) {
							// A reply that is not JSON leaves the current rows in place and only
							// stops the spinner.
							e.printStackTrace();
							if (isload) {
								onLoad();
							}
						}
					}
				});
	}

	protected void JsonData(JSONObject oj) {
		list.clear();

		// optJSONArray returns null when "messages" is absent, which leaves the list empty.
		JSONArray mes = oj.optJSONArray("messages");
		for (int i = 0; mes != null && i < mes.length(); i++) {
			JSONObject messages = mes.optJSONObject(i);
			String content = messages.optString("content");
			int usid = messages.optInt("id");
			String updateTime = messages.optString("updateTime");
			int ty = messages.optInt("type");
			int typeId = messages.optInt("typeId");
			int read = messages.optInt("read");
	    	// Each row takes its own type, id, time and read flag, but the name and picture always
	    	// come from the Intent.
	    	CommentsItem item = new CommentsItem(ty, content, usid ,"" ,updateTime, nickname,picKey,"",typeId,read);
			list.add(item);

		}

		// An empty result also notifies the adapter, so rows cleared from the list leave the screen.
		if (list.size() > 0 || newsadapte != null) {
			// initViews runs before the first request, so the adapter already exists here and this
			// normally takes the notify branch.
			if (newsadapte == null) {
				newsadapte = new NewsAdapter(this, list, pullRefreshListView);
				pullRefreshListView.setAdapter(newsadapte);
			} else {
				newsadapte.notifyDataSetChanged();
			}
		}

		if (isload) {
			onLoad();
		}
	}

}
