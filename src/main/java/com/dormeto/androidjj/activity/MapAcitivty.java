/*
 * Lets the user pick a point on an AMap map and returns its formatted address and coordinates to
 * the launching activity. onCreate reads address, area, lat and lng from the intent, centres the
 * camera on lat/lng at zoom 15 and creates the GeocodeSearch that later taps reuse. A tap stores
 * its coordinates and starts an asynchronous reverse-geocode. onRegeocodeSearched accepts the
 * result only if it contains the intent's address, then asks for confirmation in a dialog before
 * returning it. MapView lifecycle calls are forwarded from the activity's own lifecycle methods.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.Logger;
import com.dormeto.androidjj.widget.AppAlertDialog;

public class MapAcitivty extends Activity implements AMap.OnMapClickListener,GeocodeSearch.OnGeocodeSearchListener {
	private MapView mapView;
	private AMap aMap;
	private GeocodeSearch geocoderSearch;
	/**
	 * True while a reverse-geocode request is pending; set in onMapClick and cleared in
	 * onRegeocodeSearched on both the null and the normal path.
	 */
	private boolean isClicked;
	private String address,area;
	private double lat,lng;
	/**
	 * Coordinates of the tap that started the pending request; further taps are ignored until it
	 * returns, so these always match the address shown in the dialog.
	 */
	private double addressLat,addressLng;
	private Activity activity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppApplication)getApplication()).activities.add(this);
		address = getIntent().getStringExtra("address");
		area=  getIntent().getStringExtra("area");
		// Missing extras default to 0, which centres the camera at latitude 0, longitude 0.
		lat = getIntent().getDoubleExtra("lat", 0);
		lng = getIntent().getDoubleExtra("lng", 0);
		activity = this;
		setContentView(R.layout.activity_map);
		initTop();
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.setOnMapClickListener(this);
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng), 15);
		aMap.moveCamera(cu);
		// Must run in onCreate, because onMapClick uses geocoderSearch without a null check.
		initAddressToLatLng();
	}

	private void initTop() {
		TextView top_content = (TextView)findViewById(R.id.top_content);
		top_content.setText("选择地区");
		top_content.setTextColor(getResources().getColor(R.color.b));
		top_content.setTextSize(20);
		TextView top_back = (TextView)findViewById(R.id.top_back);
		top_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView top_share = (TextView)findViewById(R.id.top_share);
		top_share.setVisibility(View.GONE);
	}
	private void initAddressToLatLng() { 
		
		// This one GeocodeSearch serves both the forward query below and every reverse query from
		// taps, and both kinds of callback arrive on this activity.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		GeocodeQuery query = new GeocodeQuery(address, area);
		geocoderSearch.getFromLocationNameAsyn(query);

	}
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	
	@Override
	protected void onDestroy() {
		
		// The MapView is destroyed before the activity's own teardown.
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onMapClick(LatLng arg0) {
		Logger.getInstance().e("latlng", arg0.latitude+"  "+arg0.longitude);
		// only one reverse-geocode request at a time
		if (!isClicked) {
			isClicked =true;
			addressLat = arg0.latitude;
			addressLng = arg0.longitude;
			LatLonPoint p = new LatLonPoint(arg0.latitude, arg0.longitude);
			// Searches within 200 metres of the tapped point, using the AMap coordinate system.
			RegeocodeQuery query = new RegeocodeQuery(p, 200, GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);
		}

	}
	
	
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		
	}

	

	
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (result == null || result.getRegeocodeAddress() == null) {
			isClicked = false;
			return;
		}
		// This local shadows the field, so this.address below is still the address passed in the
		// intent.
		final String address =  result.getRegeocodeAddress().getFormatAddress();
		Logger.getInstance().i("address", this.address);
		isClicked = false;
		// Plain substring check: a formatted address that does not contain the intent's address
		// text is rejected with a toast, and the user can tap again.
		if (!address.contains(this.address)) {
			Toast.makeText(activity, "活动不在所选市区,请重新选择！", Toast.LENGTH_SHORT).show();
		}else {
			final AppAlertDialog dialog = new AppAlertDialog(activity, false,
					"地址选取", address, "确定", "取消",
					R.style.alert_dialog, new AppAlertDialog.AppAlertDialogListener(){

						@Override
						public void onClick(View view) {
							switch (view.getId()) {
							case R.id.positiveButton:
								Intent intent=new Intent();
								intent.putExtra("pointAddress",address);
								intent.putExtra("addressLat",addressLat);
								intent.putExtra("addressLng",addressLng);
								// Hands pointAddress, addressLat and addressLng back through
								// onActivityResult with result code 10002.
								setResult(10002, intent);
								finish();
								break;

							// Any other button leaves the activity open; isClicked is already
							// false, so another tap can start a new lookup.
							default:
								break;
							}
						}

					}, false);
			dialog.show();
		}
	}

}
