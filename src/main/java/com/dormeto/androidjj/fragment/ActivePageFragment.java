/*
 * Shows one page of activities, and the page's position argument picks the list condition sent to
 * the server. Lists are fetched a page at a time with AsyncHttpConnection. The JSON, grouped by
 * day, is parsed into Actlist entries and shown through an animated ActiveListAdapter.
 * Pull-to-refresh restarts at offset 0 and load-more moves the offset forward. The isLoad flag
 * allows only one such load at a time and is cleared in onLoad. Becoming visible reloads the page
 * and registers a listener on MainActivity so that date, keyword or city changes reload it.
 */
package com.dormeto.androidjj.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.activity.ActivityDetailsActivity;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.adapter.ActiveListAdapter;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.Actlist;
import com.dormeto.androidjj.widget.list.swinginadapters.prepared.SwingBottomInAnimationAdapter;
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

/**
 *         活动分页
 */
public class ActivePageFragment extends Fragment {
	
	private static final String ARG_POSITION = "position";
	private int position;
	private String dateStr,weekStr;
	
	private ActiveListAdapter adapter;
	private boolean isLoad = false;
	private Handler listViewHandler;
	/**
	 * pageIndex is an item offset sent as "start", not a page number. With a page size of 10 it
	 * goes 0, 10, 20.
	 */
	private int pageIndex = 0, pageCount = AppConfig.pageSize;
	private PullRefreshListView pullRefreshListView;
	private ArrayList<Actlist> list = new ArrayList<Actlist>();
	/**
	 * An empty string means no keyword. A value starting with "ID" carries interest ids instead of
	 * a search word.
	 */
	private String keywordstrg = "";
	
	public static ActivePageFragment newInstance(int position) {
		ActivePageFragment f = new ActivePageFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments().getInt(ARG_POSITION);
		Logger.getInstance().e("position", position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_active_page, null);
		
		pullRefreshListView = (PullRefreshListView) v.findViewById(R.id.activePageListView);
		pullRefreshListView.setPullRefreshEnable(true);
		pullRefreshListView.setPullLoadEnable(false);
		listViewHandler = new Handler();
		pullRefreshListView.setXListViewListener(new PullRefreshListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// The load starts 2000 ms after the pull. Refresh is switched off until onLoad
				// turns it back on.
				listViewHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (!isLoad) {
							pullRefreshListView.setPullRefreshEnable(false);
							isLoad = true;
							pageIndex = 0;
							getActivityList(position, AppConfig.datestring, keywordstrg);
						}
					}
				}, 2000);
			}
			
			@Override
			public void onLoadMore() {
				listViewHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (!isLoad) {
							isLoad = true;
							// Moves the offset forward by one page. For example, 10 becomes 20
							// with a page size of 10.
							pageIndex = pageIndex + pageCount;
							getActivityList(position, AppConfig.datestring, keywordstrg);
						}
					}
				}, 2000);
			}
		});
		
		pullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), ActivityDetailsActivity.class);
				// The click position is one higher than the list index, so the first clicked row
				// reads entry 0.
				intent.putExtra("id", list.get(position - 1).getId());
				startActivity(intent);
			}
		});
		
		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Every time the page becomes visible, the first page is fetched again and the dialog
		// shown here is dismissed when the response arrives.
		if (isVisibleToUser) {
			pageIndex = 0;
			getActivityList(position, AppConfig.datestring, keywordstrg);
			FunctionUtils.showLoadingDialog(getActivity());
			((MainActivity)getActivity()).showTopBarButton(position);
			((MainActivity)getActivity()).SetPopdismisslistener(new MainActivity.Popdismiss() {
				
				@Override
				public void getDate(String str, String keyword) {
					keywordstrg = keyword;
					// Stored in the shared AppConfig field, so later refreshes and load-mores on
					// any page use this date.
					AppConfig.datestring = str;
					pageIndex = 0;
					list.clear();
					getActivityList(position, str, keyword);
				}

				@Override
				public void reloadByCity() {
					pageIndex = 0;
					list.clear();
					getActivityList(position, AppConfig.datestring, keywordstrg);
				}
			});
		}else {
			// Dropping the adapter makes the next jsonData build a new one and attach it to the
			// list view again.
			adapter = null;
		}
	}
	
	/**
	 * 请求活动
	 */
	private void getActivityList(int typeId, String date, String keyword){
		String condition = "";
		// Tabs 0 to 3 map to JOIN, INTEREST, HOT and ALL. Any other value sends an empty
		// condition.
		switch (typeId) {
		case 0:
			condition = "JOIN";
			break;
		case 1:
			condition = "INTEREST";
			break;
		case 2:
			condition = "HOT";
			break;
		case 3:
			condition = "ALL";
			break;
		default:
			break;
		}
		
		sendData(condition, date, keyword);
	}
	
	/**
	 * 发送请求
	 */
	public void sendData(String condition, String date, String keyWord){
		Map<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("start", pageIndex);
		op.put("pageCount", pageCount);
		op.put("date", date);
		op.put("cityId", AppConfig.jPushfs.getInt("cityId", 0));
		// A keyword always forces the INTEREST condition. "ID12" sends interestIds "12", and any
		// other word is sent as keyword.
		if ("".equals(keyWord)) {
			op.put("condition", condition);
		}else {
			if (keyWord.startsWith("ID")) {
				op.put("interestIds", keyWord.substring(2));
			}else {
				op.put("keyword", keyWord);
			}
			op.put("condition", "INTEREST");
		}
		String url = HttpMethod.getUrl("https://server.example/api/activity/list", op);
		new AsyncHttpConnection().get(url, new AsyncHttpConnection.CallbackListener() {
			
			@Override
			public void callBack(final String result) {
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					// Only a "success" status is parsed. Otherwise the server message is logged
					// and shown as a toast only when a keyword was used.
					if (obj.optString("status").equals("success")) {
						jsonData(obj);
					}else {
						Logger.getInstance().e("msg", obj.optString("msg"));
						if (!("").equals(keyWord)) {
							Toast.makeText(getActivity(), obj.optString("msg"), Toast.LENGTH_SHORT).show();
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Stops the pull spinners and clears isLoad, but only when a pull started the
				// load. Loads from visibility or the listener never set isLoad.
				if (isLoad) {
					onLoad();
				}
				
				 // Closes the loading dialog 500 ms after the response, on a new thread.
				 new Thread(){  
	     			public void run() {  
	     				try {
	     					sleep(500);
	     				} catch (InterruptedException e) {
	     					e.printStackTrace();
	     				}
	         			 FunctionUtils.dissmisLoadingDialog();
	     			};
					}.start();  
			}
		});
	}
	
	
	/**
	 * @param obj
	 * 解析活动数据
	 * @throws JSONException 
	 */
	protected void jsonData(JSONObject obj) throws JSONException {
		JSONArray datas = obj.optJSONArray("data");
		ArrayList<Actlist> tempList = new ArrayList<Actlist>();
		for (int i = 0; i < datas.length(); i++) {
			JSONObject data = datas.getJSONObject(i);
			// The day's date and week strings are stored in fields first, because jsonActivity
			// copies them into each activity of that day.
			dateStr = data.optString("dateStr");
			weekStr = data.optString("weekStr");
			JSONArray activities = data.optJSONArray("activities");
			jsonActivity(activities,tempList);
		}
		
		if (tempList != null) {
			
			// Offset 0 replaces the list with the new object. A later page is appended instead.
			if (pageIndex == 0) {
				list = tempList;
			}
			else {
				list.addAll(tempList);
			}
			if (adapter == null) {
				adapter = new ActiveListAdapter(getActivity(),list);
				SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);  
				swingBottomInAnimationAdapter.setAbsListView(pullRefreshListView);
				pullRefreshListView.setAdapter(swingBottomInAnimationAdapter);
			}else {
				// Gives the adapter the current list, which may be a new object after a first-page
				// load.
				adapter.notify(list);
			}
			
			// Load-more stays on only when the response filled a whole page, counted over all
			// days. With a page size of 10, 7 results turn it off.
			if (tempList.size() != pageCount) {
				pullRefreshListView.setPullLoadEnable(false);
			} else {
				pullRefreshListView.setPullLoadEnable(true);
			}
		}
	}

	/**
	 * 解析某一天的活动列表
	 * @param activities
	 * @param tempList
	 * @throws JSONException
	 */
	private void jsonActivity(JSONArray activities, List<Actlist> tempList)
			throws JSONException {
		for (int i = 0; i < activities.length(); i++) {
			JSONObject data = activities.getJSONObject(i);
			int id = data.optInt("id");
			int type = data.optInt("type");
			String name;
			// Type 1 activities are named after their group. All others are named after the
			// creating user's nickname.
			if (type == 1) {
				JSONObject groupInfo = data.optJSONObject("groupInfo");
				name = groupInfo.optString("name");
			} else {
				JSONObject createUser = data.optJSONObject("createUser");
				name = createUser.optString("nickname");
			}
			// The activity's own "name" field becomes its description.
			String description = data.optString("name");
			String timeStr = data.optString("timeStr");
			int maxJoiners = data.optInt("maxJoiners");
			int sumJoiners = data.optInt("sumJoiners");
			String fee = data.optString("fee");
			int status = data.optInt("status");
			Actlist actlist = new Actlist(id,type,name,description,timeStr,maxJoiners,sumJoiners,fee,dateStr,weekStr,status);
			tempList.add(actlist);
		}
	}
	
	/**
     * 停止刷新
     */
    public void onLoad() {
        long time = System.currentTimeMillis();                      //刷新时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date refreshDate = null;
        refreshDate = new Date(time);
        String refreshTime = format.format(refreshDate);
        
        pullRefreshListView.stopRefresh();
        pullRefreshListView.stopLoadMore();
        pullRefreshListView.setRefreshTime(refreshTime);
        // Refresh was switched off in onRefresh and is turned back on here, together with clearing
        // isLoad, so the next pull can run.
        pullRefreshListView.setPullRefreshEnable(true);
        isLoad = false;
    }

}
