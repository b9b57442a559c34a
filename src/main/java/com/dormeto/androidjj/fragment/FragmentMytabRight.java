/*
 * Shows a pull-to-refresh list of the user's own groups, fetched page by page from the group list
 * service with the condition MINE. onCreateView wires the list, builds the adapter around the
 * shared list field and requests the first page. Refresh and load-more gestures change start and
 * call getData again after a two-second delay. A successful reply goes to JsonData, which fills
 * list, switches load-more on or off and notifies the adapter; onLoad ends the gesture indicators
 * once isLoad is set.
 */
package com.dormeto.androidjj.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.activity.OrganizationDetailActivity;
import com.dormeto.androidjj.adapter.OrganizationItemAdapter;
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

public class FragmentMytabRight extends Fragment{
	private PullRefreshListView mytab_contre_list ;
	/**
	 * Offset of the first row requested. It is reset to 0 on refresh and advanced by pageCount on
	 * each load-more, so with pageCount 10 the third page asks from 20.
	 */
	private int start = 0 ;
	private int pageCount =10 ;
	/**
	 * Set by the first gesture; from then on every response also calls onLoad to end the
	 * indicator.
	 */
	private boolean isLoad = false;
	private OrganizationItemAdapter Adapter ;
	private List<OrganizationItem> list ;
	/**
	 * The delayed refresh and load-more runnables run on the looper of the thread that built the
	 * fragment.
	 */
	Handler handler =new Handler();
	private Context context ;
	/**
	 * Public no-argument constructor used when Android recreates the fragment; context stays null
	 * on this path.
	 */
	public FragmentMytabRight(){
	}
	public FragmentMytabRight(Context context){
		this.context = context ;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mytab_right, container, false);
		mytab_contre_list =(PullRefreshListView) view.findViewById(R.id.mytab_contre_list);
		mytab_contre_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Intent intent =new Intent(getActivity(),OrganizationDetailActivity.class);
				// Subtracts one so that clicked row 1 maps to list.get(0); the id is sent as a
				// string extra.
				intent.putExtra("id", list.get(position-1).getId()+"");
				startActivity(intent);
			}
		});
					
		mytab_contre_list.setXListViewListener(new PullRefreshListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Resetting start to 0 makes JsonData clear list before adding the first
						// page again.
						start = 0;
		    			isLoad=true;
		    			getData();
					}
				}, 2000);
			}
			
			@Override
			public void onLoadMore() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isLoad=true;
		    			// JsonData appends rather than clears when start is not 0.
		    			start+=pageCount;
		    			getData();
					}
				}, 2000);
			}
		});
		// The adapter holds this same list instance, so JsonData must change it in place and then
		// call notifyDataSetChanged.
		list=new ArrayList<OrganizationItem>();
		Adapter =new OrganizationItemAdapter(list,mytab_contre_list,getActivity());
		mytab_contre_list.setAdapter(Adapter);
		// Load-more stays off until a response returns a full page.
		mytab_contre_list.setPullLoadEnable(false);
		mytab_contre_list.setPullLoadEnable(false);
		getData();//访问服务器
		return view;
	}

	private void getData() {
		// Sends the saved token, city and coordinates from preferences, with empty coordinates
		// when none are stored, plus paging and the fixed MINE condition.
		HashMap<Object,Object> op=new HashMap<Object,Object>();
		op.put("token",AppConfig.prefs.getString("token", ""));
		op.put("cityId", AppConfig.jPushfs.getInt("cityId", 500100));
		op.put("lat", AppConfig.jPushfs.getString("lat", ""));
		op.put("lng", AppConfig.jPushfs.getString("lng", ""));
		op.put("start", start);
		op.put("pageCount", pageCount);
		op.put("condition", "MINE");
		AsyncHttpConnection asyncHttpConnection = new AsyncHttpConnection();
		asyncHttpConnection.post("https://api.example/api/group/list", 
				HttpMethod.getParams(getActivity(), op), new AsyncHttpConnection.CallbackListener() {
					@Override
					public void callBack(String result) {
						Logger.getInstance().e("result", result);
						try {
							JSONObject ob1= new JSONObject(result);
							// Any status other than success turns off both gestures, so the user
							// can no longer pull to retry.
							if(ob1.optString("status").equals("success")){
								JSONArray data =ob1.optJSONArray("data");
								JsonData(data);
							}else{
								Logger.getInstance().e("msg", ob1.optString("msg"));
								mytab_contre_list.setPullRefreshEnable(false);
								mytab_contre_list.setPullLoadEnable(false);
								if(isLoad){
									onLoad();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A malformed response still ends an active gesture, so its indicator
							// does not keep spinning.
							if(isLoad){
								onLoad();
							}
						}
					}
				});
	}
	@SuppressWarnings("static-access")
	protected void JsonData(JSONArray data) {
		// A first page replaces the old rows; later pages are appended.
		if(start==0){
			list.clear();
		}
		for (int i = 0; i < data.length(); i++) {
			JSONObject dataitem= data.optJSONObject(i);
			int	id= dataitem.optInt("id");
			String name= dataitem.optString("name");
			String picKey= dataitem.optString("picKey");
			String address= dataitem.optString("address");
			String sumJoiners= dataitem.optString("sumJoiners");
			OrganizationItem item= new OrganizationItem(id, name, picKey, address, sumJoiners);
			list.add(item);
		}
		// A short page means no rows are left. With pageCount 10, receiving 7 rows disables
		// load-more, while 10 rows keeps it on.
		if(data.length()<pageCount){
			mytab_contre_list.setPullLoadEnable(false);
		}else{
			mytab_contre_list.setPullLoadEnable(true);
		}
		if(isLoad){
			onLoad();
		}
		Adapter.notifyDataSetChanged();
	}
	/**
	 * Stops the refresh and load-more indicators and stamps the current time in yyyy-MM-dd
	 * HH:mm:ss form as the last refresh.
	 */
	public void onLoad() {
		   long time= System.currentTimeMillis();
		   SimpleDateFormat dateFomat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		   Date refreshDate = new Date(time);
		   String refreshTime = dateFomat.format(refreshDate);
		   mytab_contre_list.stopRefresh();
		   mytab_contre_list.stopLoadMore();
		   mytab_contre_list.setRefreshTime(refreshTime);
		  }
}
