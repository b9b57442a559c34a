/*
 * Handles JPush broadcasts, logging each one and acting only when the user opens a notification.
 * For that action the notification's extra JSON is parsed, and its type and typeId are handed to
 * NewsActivity, which is started in a new task. getProductId reads a productId field from the same
 * extra JSON.
 */
package com.dormeto.androidjj.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.dormeto.androidjj.activity.NewsActivity;
import com.dormeto.androidjj.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushReceiver extends BroadcastReceiver {
	private Logger logger = Logger.getInstance();
	private String typeId;
	private String linkUrl;
	private int type;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		logger.e("receive", "[MyReceiver] onReceive - " + intent.getAction()
				+ ", extras: " + bundle);
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			getData(bundle, context);
		}
	}

	private void getData(Bundle bundle, Context context) {
		// Only the EXTRA_EXTRA key is parsed, so a bundle without it starts nothing; a null bundle
		// would throw on keySet.
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				String pushMessage = bundle.getString(key);
					logger.e("pushMessage", pushMessage);
					try {
						JSONObject msgObj = new JSONObject(pushMessage);
						typeId = msgObj.optString("typeId");
						// optString and optInt fall back to "" and 0, so a message lacking these
						// fields still opens NewsActivity with those defaults.
						type = msgObj.optInt("type");
						Intent i = new Intent(context, NewsActivity.class);
						i.putExtra("type",type);
						i.putExtra("typeId",typeId);
						// NEW_TASK is required because a receiver's context is not an activity.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		}
	}

	private String getProductId(Bundle bundle){
		String productId = null;
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				String pushMessage = bundle.getString(key);
				try {
					JSONObject msgObj = new JSONObject(pushMessage);
					// getString throws when productId is missing; that is caught below and leaves
					// the result null.
					productId = msgObj.getString("productId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return productId;
	}

}
