/*
 * Walks the user through a three-level region pick: provinces, then the cities of the chosen
 * province, then the areas of the chosen city. Each level is fetched from the server into one
 * shared list. The field type holds the current level and decides both which endpoint initData
 * posts to and which JSON array the callback reads. Each tap stores the id for the current level,
 * advances type, and either loads the next level or, after the third tap, returns the three ids
 * with the area's name and coordinates as result 10004.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.adapter.CityListAdapter;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.CityParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function: 城市选择
 */
public class CitySelectActivity extends Activity {
	/**
	 * The adapter is built over cityList itself, so the callback refills that same list instance
	 * and only needs notifyDataSetChanged to show it.
	 */
	private CityListAdapter adapter;
	private List<CityParams> cityList = new ArrayList<CityParams>();
	private ListView cityListView;
	private TextView top_back, top_content, top_share;

	private Activity activity;
	/**
	 * Level being shown: 0 is provinces, 1 is cities, 2 is areas; reaching 3 in the click handler
	 * ends the pick.
	 */
	private int type = 0;
	private int provinceId, cityId, areaId;
	private String address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_select);
		((AppApplication) getApplication()).activities.add(this);
		activity = this;
		initTop();
		initViews();
		// The first load has no parent id; with type 0 the argument is not sent.
		initData(0);
	}

	/**
	 * Function: 设置顶部信息
	 */
	private void initTop() {
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("选择地区");
		top_content.setTextColor(getResources().getColor(R.color.b));
		top_content.setTextSize(20);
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
	 * Function: 初始化数据
	 * @param id
	 */
	private void initData(int id) {
		// The loading dialog is dismissed at the start of cityListener.callBack when the response
		// arrives.
		FunctionUtils.showLoadingDialog(activity);
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("token", AppConfig.prefs.getString("token", ""));
		String url = "";
		// Example: after a province row with id 12 is tapped, type is already 1, so this posts to
		// the cities endpoint with provinceId 12.
		switch (type) {
		case 0:
			url = "https://app-api.example/api/activity/provinces";
			break;
		case 1:
			url = "https://app-api.example/api/activity/cities";
			params.put("provinceId", id);
			break;
		case 2:
			url = "https://app-api.example/api/activity/areas";
			params.put("cityId", id);
			break;

		default:
			break;
		}
		new AsyncHttpConnection().post(url, HttpMethod.getParams(activity, params), cityListener);
	}

	/**
	 * Function: 获取相关地址信息回调
	 */
	AsyncHttpConnection.CallbackListener cityListener = new AsyncHttpConnection.CallbackListener() {

		@Override
		public void callBack(String result) {
			FunctionUtils.dissmisLoadingDialog();
			try {
				// On a "fail" result the list is left untouched, so the previous level's rows stay
				// on screen.
				if (!"fail".equals(result)) {
					cityList.clear();
					Logger.getInstance().e("tag", result);
					JSONObject js = new JSONObject(result);
					JSONArray jsArray = null;
					// type was advanced by the tap that started this request, so it names the
					// level just fetched and thus the array key to read.
					switch (type) {
					case 0:
						jsArray = js.getJSONArray("provinces");
						break;
					case 1:
						jsArray = js.getJSONArray("cities");
						break;
					case 2:
						jsArray = js.getJSONArray("areas");
						break;

					default:
						break;
					}
					for (int i = 0; i < jsArray.length(); i++) {
						JSONObject ob = jsArray.getJSONObject(i);
						// Missing fields fall back to the opt* defaults instead of throwing, so
						// one incomplete row does not abort the whole list.
						CityParams city = new CityParams(ob.optInt("id"), ob.optString("value"),
								ob.optDouble("lat"), ob.optDouble("lng"));
						cityList.add(city);
					}
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// The list may already be cleared or partly filled when parsing fails, so the view
				// is refreshed to match it.
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Function: 初始化控件
	 */
	private void initViews() {

		cityListView = (ListView) findViewById(R.id.cityListView);
		adapter = new CityListAdapter(this, cityList, cityListView);
		cityListView.setAdapter(adapter);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is stored under the level being shown before type moves on, so each of
				// the three ids comes from a separate tap.
				switch (type) {
				case 0:
					provinceId = cityList.get(position).getId();
					break;
				case 1:
					cityId = cityList.get(position).getId();
					break;
				case 2:
					areaId = cityList.get(position).getId();
					break;

				default:
					break;
				}
				type++;
				if (type == 3) {
					// address is only the area's own name, not the province or city names.
					address = cityList.get(position).getValue();
					Intent intent = new Intent();
					intent.putExtra("provinceId", provinceId);
					intent.putExtra("cityId", cityId);
					intent.putExtra("areaId", areaId);
					intent.putExtra("address", address);
					intent.putExtra("lat", cityList.get(position).getLat());
					intent.putExtra("lng", cityList.get(position).getLng());
					// Callers must check for result code 10004 and read the extras provinceId,
					// cityId, areaId, address, lat and lng.
					setResult(10004, intent);
					finish();
				} else {
					// The next level is requested with the tapped row's id, for example a city id
					// once type has just become 2.
					initData(cityList.get(position).getId());
				}
			}
		});
	}

}
