/*
 * Shows a paged message list in three categories, numbered 1 to 3 and chosen with radio tabs,
 * together with a count for each category. onCreate builds the views and checks the tab named by
 * the Intent's "type" extra; checking a tab that is not already checked fires the group listener,
 * which fetches. onResume also fetches the first page. getData posts the token, type, start and
 * pageCount, and a successful reply goes to JsonData, which fills the shared list, updates the
 * three counters and switches load-more on or off. The fields start, type and isload are shared by
 * the tab, pull and network callbacks, and tapping a row opens NewDetailActivity.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.adapter.NewsAdapter;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends Activity implements View.OnClickListener {

	private PullRefreshListView newslist;
	private NewsAdapter newsadapte;
	private TextView top_back;
	private TextView cntGroup;
	private TextView cntPersonal;
	private TextView cntSystem;
	/**
	 * Offset of the next page. Tabs, refresh and resume set it to 0, and load-more raises it by
	 * pageCount.
	 */
	private int start = 0;
	private int pageCount = 10;
	private List<CommentsItem> list = new ArrayList<CommentsItem>();
	private Boolean isload = false;
	/**
	 * The category being shown, kept equal to the checked tab; JsonData also reads it to choose
	 * which name field to use.
	 */
	private int type = 1;
	Handler handler = new Handler();
	private RadioGroup Group;
	RadioButton newsTabLeft, newsTabCenter, newsTabRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		((AppApplication) getApplication()).activities.add(this);
		initView();
        type = getIntent().getIntExtra("type", 1);
        // A value outside 1 to 3 leaves the tabs as the layout set them and fetches nothing until
        // onResume.
        switch (type){
		case 1:
			newsTabLeft.setChecked(true);
			break;
		case 2:
			newsTabCenter.setChecked(true);
			break;
		case 3:
			newsTabRight.setChecked(true);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume from the first page, so counts and read state refresh after
		// returning from the detail screen.
		start = 0;
		getData(type);
	}

	/**
	 * The request pages with the current start and pageCount fields; on a non-success status the
	 * list is emptied and the server's msg is logged.
	 */
	private void getData(int type) {
		HashMap op = new HashMap();
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("type", type);
		op.put("start", start);
		op.put("pageCount", pageCount);
		AsyncHttpConnection async = new AsyncHttpConnection();
		async.post("https://api.example/api/user/messages",
				HttpMethod.getParams(this, op), new AsyncHttpConnection.CallbackListener() {

					@Override
					public void callBack(String result) {
						try {
							JSONObject oj = new JSONObject(result);
							if (oj.optString("status").equals("success")) {
								JsonData(oj);
							} else {
								list.clear();
								if (newsadapte != null) {
									newsadapte.notifyDataSetChanged();
								}	
								Logger.getInstance().e("留言", oj.optString("msg"));
								if (isload) {
									onLoad();
								}
							}
						} catch (JSONException e) {
							// A reply that is not JSON keeps the existing rows and only stops the
							// spinner.
							e.printStackTrace();
							if (isload) {
								onLoad();
							}
						}
					}
				});
	}

	protected void JsonData(JSONObject oj) {
		// A first page replaces the list; a load-more response is appended to the current rows.
		if (start == 0) {
			list.clear();
		}
		JSONArray mes = oj.optJSONArray("messages");
		JSONObject countInfo = oj.optJSONObject("countInfo");
		// The three counts come from countInfo and are shown as plain numbers on every successful
		// reply.
		int cntPersonal = countInfo.optInt("cntPersonal");
		int cntGroup = countInfo.optInt("cntGroup");
		int cntSystem = countInfo.optInt("cntSystem");
		for (int i = 0; i < mes.length(); i++) {
			// A NullPointerException inside an entry, for example a tab 1 or 2 message without
			// typeInfo, skips only that entry; the rest of the page is still added.
			try {
				JSONObject messages = mes.optJSONObject(i);
				String content = messages.optString("content");
				int usid = messages.optInt("id");
				String updateTime = messages.optString("updateTime");
				int ty = messages.optInt("type");
				int typeId = messages.optInt("typeId");
				int read = messages.optInt("read");
				String nickname = "";
				String picKey = "";

				// The name field is chosen by the current tab, not by the message's own type: tab
				// 1 reads nickname, tab 2 reads name, and tab 3 uses a fixed label with an empty
				// picKey.
				if (type != 3) {
					JSONObject typeInfo = messages.optJSONObject("typeInfo");
					picKey = typeInfo.optString("picKey");
					switch (type) {

					case 1:
						nickname = typeInfo.optString("nickname");
						break;
					case 2:
						nickname = typeInfo.optString("name");
						break;
					}
				} else {
					nickname = "系统消息";
				}
				CommentsItem item = new CommentsItem(ty, content, usid, "",
						updateTime, nickname, picKey, "", typeId, read);
				list.add(item);
				
			} catch (NullPointerException e) {

			}
		}

		// The local count variables hide the TextView fields of the same names, so the fields are
		// reached through this.
		this.cntPersonal.setText(cntPersonal + "");
		this.cntGroup.setText(cntGroup + "");
		this.cntSystem.setText(cntSystem + "");
		
		if (list.size() > 0 || newsadapte != null) {
			// initView sets no adapter, so the first result that has rows creates it here, and
			// later results only notify it.
			if (newsadapte == null) {
				newsadapte = new NewsAdapter(this, list, newslist);
				newslist.setAdapter(newsadapte);
			} else {
				newsadapte.notifyDataSetChanged();
			}
		}

		// Load-more is enabled only when exactly pageCount messages came back; with pageCount 10,
		// a page of 7 disables it.
		if (mes.length() != pageCount) {
			newslist.setPullLoadEnable(false);
		} else {
			newslist.setPullLoadEnable(true);
		}

		if (isload) {
			onLoad();
		}
	}

	/**
	 * Marks a message as read on the server, then reloads the given category whatever the reply
	 * contains.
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
						getData(type);
					}
				});
	}

	/**
	 * Ends both pull animations and stamps the header with the current time.
	 */
	public void onLoad() {
		long time = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date refreshDate = new Date(time);
		String refreshTime = format.format(refreshDate);

		newslist.stopRefresh();
		newslist.stopLoadMore();
		newslist.setRefreshTime(refreshTime);
	}

	private void initView() {
		newslist = (PullRefreshListView) findViewById(R.id.newslist);
		newslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows are looked up at position minus one in the list. The item's getCommentsId
				// value is sent as "type", along with its typeId, name and picKey, which
				// NewDetailActivity reads back.
				Intent intent = new Intent(NewsActivity.this,
						NewDetailActivity.class);
				intent.putExtra("type", list.get(position - 1)
						.getCommentsId());
				intent.putExtra("typeId", list.get(position - 1)
						.getTypeId());
				intent.putExtra("nickname", list.get(position - 1)
						.getName());
				intent.putExtra("picKey", list.get(position - 1)
						.getPicKey());
				startActivity(intent);
			}
		});

		newslist.setXListViewListener(new PullRefreshListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isload = true;
						start = 0;
						getData(type);

					}

				}, 2000);
			}

			@Override
			public void onLoadMore() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isload = true;
						// With pageCount 10, the first load-more asks for offset 10 and the next
						// for 20, and JsonData appends because start is no longer 0.
						start += pageCount;
						getData(type);
					}

				}, 2000);
			}
		});

		top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(this);
		Group = (RadioGroup) findViewById(R.id.Group);
		newsTabLeft = (RadioButton) findViewById(R.id.news_tab_left);
		newsTabCenter = (RadioButton) findViewById(R.id.news_tab_centre);
		newsTabRight = (RadioButton) findViewById(R.id.news_tab_right);
		Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab resets to the first page of its category; isload is left as it was, so
				// the reply stops the spinner only after an earlier pull.
				switch (checkedId) {
				case R.id.news_tab_left:
					start = 0;
					type = 1;
					getData(type);
					break;
				case R.id.news_tab_centre:
					start = 0;
					type = 2;
					getData(type);
					break;
				case R.id.news_tab_right:
					type = 3;
					start = 0;
					getData(type);
					break;

				}
			}
		});
		cntGroup = (TextView) findViewById(R.id.cntGroup);
		cntPersonal = (TextView) findViewById(R.id.cntPersonal);
		cntSystem = (TextView) findViewById(R.id.cntSystem);
	}

	@Override
	public void onClick(View v) {
		// The back control closes this screen.
		switch (v.getId()) {
		case R.id.top_back:
			this.finish();
			break;

		}
	}

}
