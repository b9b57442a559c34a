package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.R;

/**
 * 活动地址地图：在地图上标出 address/lat/lng 指定的地点
 */
public class AddressMapActivity extends Activity {
	private MapView mapView;
	private String address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_map_activity);
		((AppApplication) getApplication()).activities.add(this);
		address = getIntent().getStringExtra("address");
		LatLng point = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
		initTop();
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		AMap aMap = mapView.getMap();
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
		aMap.addMarker(new MarkerOptions().position(point).title(address));
	}

	private void initTop() {
		TextView top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText(address);
		top_content.setTextColor(getResources().getColor(R.color.b));
		top_content.setTextSize(20);
		TextView top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView top_share = (TextView) findViewById(R.id.top_share);
		top_share.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
}
