/*
 * Finds the user's city, stores it, and lists activities for that city with their total count,
 * then moves on to interest selection or login depending on the "status" extra. If a city name was
 * saved earlier in jPushfs, onCreate shows it and fetches activities with the saved cityId at
 * once; otherwise setLocation reads the last network fix and subscribes for updates. Each fix goes
 * through updateWithNewLocation, which reverse-geocodes it to a locality. getcityName then asks
 * the server for the matching city record, jsonCity saves its id, and getData fills the list. The
 * dialog shown in onCreate is dismissed by whichever response ends that chain.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.FunctionUtils;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;
import com.dormeto.androidjj.model.LoactionParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends Activity implements View.OnClickListener {
	private ListView listview;// 热门活动
	private TextView next_step;// 完成
	private TextView city;// 定位城市
	private TextView numbers;// 活动数量
	private TextView top_back;
	/**
	 * Holds the geocoded locality, the latitude/longitude text when geocoding yields nothing, or a
	 * failure message; whichever it is becomes both the displayed title and the cityName sent to
	 * the server.
	 */
	private String latLongString;// 定位城市
	/**
	 * "register" sends the next step to ChooseInterestActivity; any other value sends it to
	 * LoginActivity.
	 */
	private String status;

	private TextView titleText;
	private double lng, lat;// 经度和纬度

	/**
	 * Indexed directly by list position in getView, so only positions 0 to 5 have a background;
	 * the first two entries are the same drawable.
	 */
	private int[] bacgrunds = new int[] { R.drawable.locate_page_bg_1,
			R.drawable.locate_page_bg_1, R.drawable.locate_page_bg_2,
			R.drawable.locate_page_bg_3, R.drawable.locate_page_bg_4,
			R.drawable.locate_page_bg_5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationactivity);
		status = getIntent().getStringExtra("status");
		((AppApplication) getApplication()).activities.add(this);
		initView();
		initTop();
		FunctionUtils.showLoadingDialog(this);
		// An empty saved name means locating runs; the default 500100 is used only when a name was
		// saved without a "cityId".
		if (AppConfig.jPushfs.getString("latLongString", "").equals("")) {
			setLocation();// 定位屏显示城市名称,活动接口使用城市id
		} else {
			city.setText(AppConfig.jPushfs.getString("latLongString", ""));
			getData(AppConfig.jPushfs.getInt("cityId", 500100));
		}

	}

	private void initView() {
		city = (TextView) findViewById(R.id.city);
		numbers = (TextView) findViewById(R.id.numbers);
		listview = (ListView) findViewById(R.id.listview);
		next_step = (TextView) findViewById(R.id.next_step);
		next_step.setOnClickListener(this);

	}

	private void initTop() {
		titleText = (TextView) findViewById(R.id.topBarTitleText);
		top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void getData(final int cityid) {
		HashMap<Object, Object> op = new HashMap<Object, Object>();
		op.put("cityId", cityid);
		// Asks the server for five items; the list shows however many come back, and "cnt" from
		// the same response fills the count label.
		op.put("pageCount", 5);
		new AsyncHttpConnection().post("https://app-server.example/api/user/activity",
				HttpMethod.getParams(this, op), new AsyncHttpConnection.CallbackListener() {

					@Override
					public void callBack(String result) {
						Logger.getInstance().e("活动", result);
						try {
							JSONObject oj = new JSONObject(result);
							// Dismissed before the status check so the dialog closes on both
							// success and error replies.
							FunctionUtils.dissmisLoadingDialog();
							if (oj.optString("status").equals("success")) {
								JSONArray optJSONArray = oj
										.optJSONArray("data");
								jsonActivity(optJSONArray);
								int cnt = oj.optInt("cnt");
								numbers.setText(cnt + "");
							} else {
								Toast.makeText(LocationActivity.this,
										oj.optString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							FunctionUtils.dissmisLoadingDialog();
							Toast.makeText(LocationActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Builds one LoactionParam per element. For type 1 the second name comes from groupInfo.name,
	 * for type 2 from createUser.nickname, and for any other type it stays an empty string. Each
	 * call sets a new adapter in place of the previous one.
	 */
	protected void jsonActivity(JSONArray optJSONArray) {
		List<LoactionParam> listactivity = new ArrayList<LoactionParam>();
		for (int i = 0; i < optJSONArray.length(); i++) {
			JSONObject data = optJSONArray.optJSONObject(i);
			String name = data.optString("name");
			int type = data.optInt("type");
			String name2 = "";
			switch (type) {
			case 1:
				name2 = data.optJSONObject("groupInfo").optString("name");
				break;
			case 2:
				name2 = data.optJSONObject("createUser").optString("nickname");
				break;
			default:
				break;
			}
			LoactionParam ac = new LoactionParam(name, type, name2);
			listactivity.add(ac);
		}
		myAdapter my = new myAdapter(listactivity);
		listview.setAdapter(my);
	}

	/**
	 * getItem returns null and getItemId returns 0 for every row, so only getCount and getView
	 * carry the list's data.
	 */
	class myAdapter extends BaseAdapter {
		private List<LoactionParam> listactivity;

		public myAdapter(List<LoactionParam> listactivity) {
			super();
			this.listactivity = listactivity;
		}

		@Override
		public int getCount() {
			return listactivity.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused, so no row
			// carries over another row's icon.
			View view = View.inflate(LocationActivity.this,
					R.layout.locationactivity_item, null);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView adname = (TextView) view.findViewById(R.id.adname);
			// Type 1 gets the organization icon and type 2 the personal icon, to the right of
			// adname; other types get none.
			switch (listactivity.get(position).getType()) {
			case 1:
				Drawable dra = getResources().getDrawable(
						R.drawable.activity_organization_icon_nor);
				/// 这一步必须要做,否则不会显示.
				dra.setBounds(0, 0, dra.getMinimumWidth(),
						dra.getMinimumHeight());
				adname.setCompoundDrawables(null, null, dra, null);
				break;
			case 2:
				Drawable dra1 = getResources().getDrawable(
						R.drawable.activity_personal_icon_nor);
				dra1.setBounds(0, 0, dra1.getMinimumWidth(),
						dra1.getMinimumHeight());
				adname.setCompoundDrawables(null, null, dra1, null);
				break;

			default:
				break;
			}

			RelativeLayout backgrund = (RelativeLayout) view
					.findViewById(R.id.backgrund);
			// Rows fade by position: row 0 is drawn at 0.9 alpha, row 1 at 0.8, row 4 at 0.5, and
			// row 5, the last with a background, at 0.4.
			backgrund.setAlpha(0.9f - 0.1f * position);
			adname.setText(listactivity.get(position).getAddname());
			name.setText(listactivity.get(position).getName());
			backgrund.setBackground(getResources().getDrawable(
					bacgrunds[position]));

			return view;
		}

	}

	/**
	 * The provider picked by getBestProvider is only logged; both the last-known fix and the
	 * update subscription use NETWORK_PROVIDER, with at least 2 s and 1000 m between updates.
	 */
	private void setLocation() {

		// 获取位置管理服务
		String serviceName = Context.LOCATION_SERVICE;
		LocationManager locationManager = (LocationManager) this
				.getSystemService(serviceName);
		// 获得位置信息的条件
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH); // 耗电要求
		// 选择一个最好的定位方式
		String provider = locationManager.getBestProvider(criteria, true);
		Logger.getInstance().e("provider", provider);
		// 获取当前的位置信息，使用network-wifi基站定位
		Location location = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// A null last-known location takes the else branch of updateWithNewLocation, which toasts
		// the failure text and still posts it as the city name.
		updateWithNewLocation(location);
		// 连续定位，最少2秒间隔，最短距离1000米
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 2000, 1000,
				locationListener);

	}

	/**
	 * Every new fix starts a fresh city lookup and activity load; onProviderDisabled passes null,
	 * so losing the provider shows the failure text and triggers a lookup too.
	 */
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			updateWithNewLocation(location);
		}

		public void onProviderDisabled(String provider) {
			updateWithNewLocation(null);
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * 更新定位信息
	 * 
	 * @param location
	 */
	private void updateWithNewLocation(Location location) {
		if (location != null) { // 如果位置存在
			lat = location.getLatitude(); // 获取纬度
			lng = location.getLongitude(); // 获取经度
			latLongString = "纬度:" + lat + "\n经度:" + lng;
			// Latitude and longitude are saved as strings before geocoding, so they persist even
			// when the lookup fails; each edit() commits on its own.
			AppConfig.jPushfs.edit().putString("lat", lat + "").commit();
			AppConfig.jPushfs.edit().putString("lng", lng + "").commit();
			// 定义数组用于保存获取到的地址信息
			List<Address> addList = null;
			// 1.创建Geocoder对象
			Geocoder ge = new Geocoder(this);
			// On IOException addList stays null and latLongString keeps the latitude/longitude
			// text.
			try {
				// 2.解析经纬度获取地址信息
				addList = ge.getFromLocation(lat, // 纬度
						lng, // 经度
						1); // 获取地址信息条数
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (addList != null && addList.size() > 0) {
				// Only one result is requested, so the loop runs at most once; the saved
				// "latLongString" is what onCreate checks on the next launch to skip locating.
				for (int i = 0; i < addList.size(); i++) {
					// 获取地址信息对象
					Address ad = addList.get(i);
					latLongString = ad.getLocality();
					AppConfig.jPushfs.edit().putString("latLongString", latLongString).commit();

				}
			}
		} else { // 如果位置不存在
			latLongString = "无法获取地理信息"; // 显示无法获取位置信息
			Toast.makeText(this, latLongString, Toast.LENGTH_SHORT).show();
		}
		// titleText is set here, so initTop must run before any location callback; onCreate calls
		// initTop before setLocation.
		titleText.setText(latLongString);
		city.setText(latLongString);
		Logger.getInstance().e("latLongString", latLongString);
		// The text is sent as it stands, whether a locality, coordinates or the failure message.
		getcityName(latLongString);
	}

	

	private void getcityName(String cityName) {
		Map<Object, Object> op = new HashMap<Object, Object>();
		op.put("cityName", cityName);
		new AsyncHttpConnection().post("https://app-server.example/api/user/city",
				HttpMethod.getParams(this, op), new AsyncHttpConnection.CallbackListener() {

					@Override
					public void callBack(String result) {
						Logger.getInstance().e("result", result);
						JSONObject obj;
						try {
							obj = new JSONObject(result);
							if (obj.optString("status").equals("success")) {
								jsonCity(obj);
							} else {
								// Only the failure branch dismisses here; on success the dialog
								// stays up until getData's response.
								FunctionUtils.dissmisLoadingDialog();
								Toast.makeText(LocationActivity.this,
										obj.optString("msg"), Toast.LENGTH_LONG)
										.show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							FunctionUtils.dissmisLoadingDialog();
							Toast.makeText(LocationActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						}

					}
				});
	}

	/**
	 * Saves the city id as "cityId" so onCreate can skip the lookup on the next launch, then loads
	 * that city's activities.
	 */
	protected void jsonCity(JSONObject obj) {
		JSONObject city = obj.optJSONObject("city");
		int cityid = city.optInt("id");
		int provinceId = city.optInt("provinceId");
		String name = city.optString("name");
		String value = city.optString("value");
		AppConfig.jPushfs.edit().putInt("cityId", cityid).commit();
		getData(cityid);
	}

	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step:
			// 进入主题选择
			if (status.equals("register")) {
				startActivity(new Intent(this, ChooseInterestActivity.class));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}

			break;

		default:
			break;
		}
	}

}
