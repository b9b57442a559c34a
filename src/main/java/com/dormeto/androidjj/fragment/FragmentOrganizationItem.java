/*
 * Shows one tab of the group screen. newInstance stores a tab index that getData turns into the
 * ALL, HOT or MINE condition, or replaces with an interest search when keyWord is set.
 * onCreateView wires the pull-to-refresh list and fetches the first page; refresh and load-more
 * reset or advance start after a two-second delay. When the tab becomes visible it registers
 * callbacks with MainActivity, so a city change or a search reloads it from offset 0. JsonData
 * builds each reply into a fresh batch, replaces or extends list and passes it to the adapter
 * through update.
 */
package com.dormeto.androidjj.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.activity.OrganizationDetailActivity;
import com.dormeto.androidjj.adapter.OrganizationItemAdapter;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.OrganizationItem;
import com.dormeto.androidjj.widget.pulllist.PullRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOrganizationItem extends Fragment {
	private PullRefreshListView mytab_contre_list;
	/**
	 * Paging offset. It is reset to 0 by refresh, a city change or a search, and advanced by
	 * pageCount on load-more.
	 */
	private int start = 0;
	private int pageCount = AppConfig.pageSize;
	private boolean isLoad = false;
	private OrganizationItemAdapter Adapter;
	private List<OrganizationItem> list;
	/**
	 * Current search text; empty means the tab's own condition is used. Refresh and load-more
	 * reuse it, so paging continues the same search.
	 */
	private String keyWord = "";
	/**
	 * Tab index read from the arguments in onCreate.
	 */
	private int position;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mytab_right, container,
				false);
		mytab_contre_list = (PullRefreshListView) view
				.findViewById(R.id.mytab_contre_list);
		mytab_contre_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Intent intent = new Intent(getActivity(),
						OrganizationDetailActivity.class);
				// Row 1 maps to list.get(0); list is whichever instance was last handed to the
				// adapter.
				intent.putExtra("id", list.get(position - 1).getId() + "");
				startActivity(intent);
			}
		});

		mytab_contre_list.setXListViewListener(new PullRefreshListView.IXListViewListener() {

			@Override
			public void onRefresh() {

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						start = 0;
						// Clearing here empties the rows before the reply arrives; JsonData also
						// replaces list when start is 0.
						list.clear();
						isLoad = true;
						getData(keyWord);
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isLoad = true;
						start += pageCount;
						getData(keyWord);
					}
				}, 2000);
			}
		});
		// Initial list only. JsonData swaps in a new list for each first page, so any code holding
		// this reference will not see later rows.
		list = new ArrayList<OrganizationItem>();
		Adapter = new OrganizationItemAdapter(list, mytab_contre_list,
				getActivity());
		mytab_contre_list.setAdapter(Adapter);
		mytab_contre_list.setPullLoadEnable(false);
		mytab_contre_list.setPullLoadEnable(false);
		getData(keyWord);// 访问服务器
		return view;
	}

	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must contain position, so the fragment has to be created through
		// newInstance.
		position = getArguments().getInt("position");
		Logger.getInstance().e("position", position);
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Callbacks are registered only when this tab becomes visible, so the visible tab's are
		// the ones set most recently. The top bar gets 4 for tab 0 and 0 for the others.
		if(isVisibleToUser){
			((MainActivity)getActivity()).showTopBarButton(position==0?4:0);
			((MainActivity)getActivity()).SetPopdismisslistener(new MainActivity.Popdismiss() {

				@Override
				public void reloadByCity() {
					start = 0;
					list.clear();
					getData(keyWord);
				}

				@Override
				public void getDate(String date,String keyword) {
					start = 0;
					// A non-empty keyword starts a new search. An empty one returns to the tab's
					// condition without clearing, relying on JsonData to replace list because
					// start is 0.
					if(!"".equals(keyword)){
						keyWord=keyword;
						list.clear();
						getData(keyword);
					}else{
						keyWord="";
						getData("");
					}
				}
			});
		}
	}
	/**
	 * Passes the tab index through the arguments bundle, which the framework keeps when it
	 * recreates the fragment.
	 */
	public static FragmentOrganizationItem newInstance(int index) {
		FragmentOrganizationItem f = new FragmentOrganizationItem();
		Bundle b = new Bundle();
		b.putInt("position", index);
		f.setArguments(b);
		return f;
	}

	private void getData(String keyWord) {
		String condition = "";
		// Index 0 asks for ALL, 1 for HOT and 2 for MINE; any other index sends an empty
		// condition.
		switch (position) {
		case 0:
			condition = "ALL";
			break;
		case 1:
			condition = "HOT";
			break;
		case 2:
			condition = "MINE";
			break;

		default:
			break;
		}
		HashMap<Object, Object> op = new HashMap<Object, Object>();
		op.put("token", AppConfig.prefs.getString("token", ""));
		op.put("cityId", AppConfig.jPushfs.getInt("cityId", 500100));
		op.put("lat", AppConfig.jPushfs.getString("lat", "23.22"));
		op.put("lng", AppConfig.jPushfs.getString("lng", "23.22"));
		op.put("start", start);
		op.put("pageCount", pageCount);

		// A keyword starting with ID is sent as interestIds with the prefix removed, so ID7 sends
		// 7; any other keyword is sent as keyword. Both cases switch the condition to INTEREST.
		if ("".equals(keyWord)) {
			op.put("condition", condition);
		} else {
			if(keyWord.startsWith("ID")){
				op.put("interestIds", keyWord.substring(2));
			}else{
				op.put("keyword", keyWord);
			}

			op.put("condition", "INTEREST");
		}
		// log the request without the session token
		HashMap<Object, Object> logged = new HashMap<Object, Object>(op);
		logged.remove("token");
		Log.v("FragmentOrganizationItem", logged.toString());
		AsyncHttpConnection asyncHttpConnection = new AsyncHttpConnection();
		asyncHttpConnection.post("https://api.example/api/group/list",
				HttpMethod.getParams(getActivity(), op),
				new AsyncHttpConnection.CallbackListener() {
					@Override
					public void callBack(String result) {
						Logger.getInstance().e("result", result);
						// If the fragment is no longer attached to an activity when the reply
						// arrives, nothing is updated.
						if (getActivity() == null) {
							return;
						}
						try {
							JSONObject ob1 = new JSONObject(result);
							if (ob1.optString("status").equals("success")) {
								JSONArray data = ob1.optJSONArray("data");
								JsonData(data);
							} else {
								// The server message is shown as a toast only during a search. On
								// any failure the list is emptied and both gestures are turned
								// off.
								if(!"".equals(FragmentOrganizationItem.this.keyWord)){
								Toast.makeText(getActivity(),
										ob1.optString("msg"), Toast.LENGTH_SHORT).show();
								}
								Logger.getInstance().e("msg",
										ob1.optString("msg"));
								list.clear();
								Adapter.update(list, mytab_contre_list,
										getActivity());
								mytab_contre_list.setPullRefreshEnable(false);
								mytab_contre_list.setPullLoadEnable(false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after both success and failure: waits 500 ms on a background
						// thread, then closes the loading dialog through FunctionUtils.
						new Thread() {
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

	@SuppressWarnings("static-access")
	protected void JsonData(JSONArray data) {
		// Parsing into a new list first lets the page size be checked apart from the rows already
		// held.
		List<OrganizationItem> temlist = new ArrayList<OrganizationItem>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject dataitem = data.optJSONObject(i);
			int id = dataitem.optInt("id");
			String name = dataitem.optString("name");
			String picKey = dataitem.optString("picKey");
			String address = dataitem.optString("address");
			String sumJoiners = dataitem.optString("sumJoiners");
			OrganizationItem item = new OrganizationItem(id, name, picKey,
					address, sumJoiners);
			temlist.add(item);

		}
		if (start == 0) {
			list = temlist;
		} else {
			list.addAll(temlist);
		}
		// Fewer rows than pageCount (AppConfig.pageSize) means the last page was reached, so
		// load-more is turned off.
		if (temlist.size() < pageCount) {
			mytab_contre_list.setPullLoadEnable(false);
		} else {
			mytab_contre_list.setPullLoadEnable(true);
		}
		if (isLoad) {
			onLoad();
		}
		Logger.getInstance().e("size", list.size());
		// The adapter gets the list reference again because list may have been replaced above.
		Adapter.update(list, mytab_contre_list, getActivity());
	}

	/**
	 * Ends whichever indicator is active and shows the current time as the last refresh.
	 */
	public void onLoad() {
		long time = System.currentTimeMillis();
		SimpleDateFormat dateFomat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date refreshDate = new Date(time);
		String refreshTime = dateFomat.format(refreshDate);
		mytab_contre_list.stopRefresh();
		mytab_contre_list.stopLoadMore();
		mytab_contre_list.setRefreshTime(refreshTime);
	}
}
