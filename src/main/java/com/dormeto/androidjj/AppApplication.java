package com.dormeto.androidjj;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.dormeto.androidjj.server.LoactionService;

import java.util.ArrayList;
import java.util.List;

public class AppApplication extends Application {
	public List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		AppConfig.prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		AppConfig.jPushfs = getSharedPreferences("jPushfs", MODE_PRIVATE);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		AppConfig.screenWidth = dm.widthPixels;
		AppConfig.screenHeight = dm.heightPixels;
		AppConfig.pageSize = 10;
		AppConfig.PIC = "jinjin/pic";
		try {
			AppConfig.apiVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AppConfig.apiVersion = "";
		}
		// 定位服务：上报当前城市
		startService(new Intent(this, LoactionService.class));
	}

	public void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public List<Activity> getActivities() {
		return activities;
	}
}
