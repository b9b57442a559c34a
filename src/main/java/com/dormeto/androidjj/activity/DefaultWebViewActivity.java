package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.R;

/**
 * 通用网页：标题 title，地址 url
 */
public class DefaultWebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_webview_activity);
		((AppApplication) getApplication()).activities.add(this);
		initTop(getIntent().getStringExtra("title"));
		WebView webview = (WebView) findViewById(R.id.webview);
		// 页面内跳转留在本页
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	private void initTop(String title) {
		TextView top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText(title);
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
}
