/*
 * Edits a single text field. The box is prefilled with the "content" extra when one is given. The
 * top-right confirm button returns the current text under "edit" with result code 10005, while the
 * back arrow finishes without setting a result.
 */
package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.R;

/**
 * Function: 默认页面编辑
 */
public class DefaultEditActivity extends Activity {
	private EditText edit;
	private String defautContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default_edit);
		((AppApplication) getApplication()).activities.add(this);
		defautContent = getIntent().getStringExtra("content");
		initTop();
		initViews();
	}

	/**
	 * Function: 初始化控件
	 */
	private void initViews() {
		edit = (EditText) findViewById(R.id.edit);
		// Without a content extra, the field keeps whatever the layout gives it.
		if (defautContent != null) {
			edit.setText(defautContent);
		}
	}

	/**
	 * Function: 设置顶部数据
	 */
	private void initTop() {
		TextView top_content = (TextView) findViewById(R.id.top_content);
		top_content.setText("编辑");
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
		top_share.setText("确认");
		top_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The text is returned as typed, even if it is empty or unchanged.
				intent.putExtra("edit", edit.getText().toString());
				setResult(10005, intent);
				finish();
			}
		});
		top_share.setTextColor(getResources().getColor(R.color.b));
		top_share.setBackgroundColor(Color.parseColor("#F2F2F4"));
	}
}
