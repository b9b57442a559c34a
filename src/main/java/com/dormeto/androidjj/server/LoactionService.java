/*
 * Tracks the device location through the network provider, storing latitude and longitude in
 * AppConfig and in the jPushfs preferences, reverse-geocoding them to a locality and broadcasting
 * that text. Each update also posts the text to a server endpoint, whose city reply is stored as
 * navCityId and, only while unset, as cityId. Updates start in onCreate from the last known
 * location and continue through the listener until onDestroy removes it. lat, lng and
 * latLongString are shared and overwritten by every update.
 */
package com.dormeto.androidjj.server;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.common.http.AsyncHttpConnection;
import com.dormeto.androidjj.common.http.HttpMethod;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地理位置更新服务
 */
public class LoactionService extends Service {

	private double lat;
	private double lng;
	private String latLongString;
	/**
	 * Bound clients get this service instance through LocalBinder.getService.
	 */
	private IBinder binder = new LocalBinder();
	MediaPlayer mediaPlayer = null;
	private static final String TAG = "LoactionService";

	public class LocalBinder extends Binder {
		LoactionService getService() {
			return LoactionService.this;
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		setLocation();
		super.onCreate();
	}

	private void setLocation() {
		Context context = LoactionService.this;
		String serviceName = Context.LOCATION_SERVICE;
		LocationManager locationManager;
		locationManager = (LocationManager) context
				.getSystemService(serviceName);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		// The chosen best provider is only logged; both the last known location and the update
		// request below use NETWORK_PROVIDER.
		String provider = locationManager.getBestProvider(criteria, true);
		Logger.getInstance().i("provider",provider);
		// 从最后一次保存的位置后效位置批改程序并标明
		Location location = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// The last known location may be null, which goes down the fallback branch; updates are
		// then requested at most every 2000 ms and only after moving 1000 m.
		updateWithNewLocation(location);
		// 地位位置变化响应
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 2000, 1000, locationListener);

	}

	/**
	 * 地位位置变化响应
	 */
	private final LocationListener locationListener = new LocationListener() {
		// 致位位置变化时触发
		@Override
		public void onLocationChanged(Location location) {
			updateWithNewLocation(location);
		}

		// poitStatus状态变化时触发
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			// A disabled provider is handled like a missing location, so the fallback message is
			// stored, posted and broadcast.
			updateWithNewLocation(null);
		}
	};

	/**
	 * 更新地位位置
	 * 
	 * @param location
	 */
	@SuppressLint("InlinedApi")
	private void updateWithNewLocation(Location location) {
		List<Address> addList = null;
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
			// AppConfig holds the coordinates in memory as strings, and the preferences below keep
			// them across restarts.
			AppConfig.latitude = String.valueOf(lat);
			AppConfig.longitude = String.valueOf(lng);
			latLongString = "纬度:" + lat + "\n经度:" + lng;
			AppConfig.jPushfs.edit().putString("lat", "" + lat).commit();
			AppConfig.jPushfs.edit().putString("lng", "" + lng).commit();
			// If the geocoder throws IOException, addList stays null and latLongString keeps the
			// coordinate text built above.
			Geocoder ge = new Geocoder(this);
			try {
				addList = ge.getFromLocation(lat, lng, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (addList != null && addList.size() > 0) {
				// At most one result is requested, so latLongString becomes that single address's
				// locality.
				for (int i = 0; i < addList.size(); i++) {
					Address ad = addList.get(i);
					latLongString = ad.getLocality();
				}
			}
		} else {
			// Without a location, lat, lng, AppConfig and the lat/lng preferences keep their
			// previous values.
			latLongString = "无法获取地理信息";
		}
		Logger.getInstance().i("latLongStringLoactionService",latLongString);
		// The server receives whatever latLongString now holds: a locality, the coordinate text or
		// the fallback message.
		getcityName(latLongString);
		
		// navLatLongString is overwritten on every update. latLongString is written only while
		// still empty and only with a geocoded locality, so the first city found is kept.
		AppConfig.jPushfs.edit().putString("navLatLongString", latLongString).commit();
		if (AppConfig.jPushfs.getString("latLongString","").isEmpty() && addList != null && addList.size() > 0) {
			AppConfig.jPushfs.edit().putString("latLongString", latLongString).commit();
		}
		Intent intent = new Intent();
		intent.putExtra("latLongString", latLongString);
		// Any receiver registered for this action gets the same text in the latLongString extra.
		intent.setAction("android.intent.action.test");
		sendBroadcast(intent);
	}
	
	private void getcityName(String latLongString){
		Map op = new HashMap();
		op.put("cityName", latLongString);
		new AsyncHttpConnection().post("https://api.example/api/user/city", HttpMethod.getParams(this, op),new AsyncHttpConnection.CallbackListener() {
			
			@Override
			public void callBack(String result) {
				Logger.getInstance().i("LoactionServiceresult",result);
				try {
					JSONObject obj = new JSONObject(result);
					// Only a status of "success" reaches jsonCity; other replies log their msg,
					// and unparsable ones print the trace.
					if (obj.optString("status").equals("success")) {
						jsonCity(obj);
					}else {
						Logger.getInstance().i("LoactionServicemsg",obj.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	protected void jsonCity(JSONObject obj) {
		JSONObject city = obj.optJSONObject("city");
		int cityid = city.optInt("id");
		int Provinceid = city.optInt("provinceId");
		String name = city.optString("name");
		String value = city.optString("value");
		AppConfig.jPushfs.edit().putInt("navCityId", cityid).commit();
		// -1 is the default for an unset cityId, so the first city id returned is kept, while
		// navCityId follows every reply, matching how navLatLongString and latLongString are
		// handled.
		if (AppConfig.jPushfs.getInt("cityId",-1) == -1) {
			AppConfig.jPushfs.edit().putInt("cityId", cityid).commit();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart");
		super.onStart(intent, startId);
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");

		// START_STICKY asks the system to recreate the service after killing it, and onCreate then
		// sets up location updates again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}

}
