/*
 * Time picker dialog built on the alert layout. onCreate hides the message and inserts a new
 * 24-hour TimePicker below the title; OK formats the picked hour and minute and passes them to the
 * listener, and either button dismisses.
 */
package com.dormeto.androidjj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dormeto.androidjj.R;

/**
 * Time picker dialog (24h), starting at the current time; OK reports the time as "HH:mm".
 */
public class AppTimeDialog extends Dialog implements View.OnClickListener {
	private String title, okText, cancelText;
	private TimeSelectListenner listener;
	private TimePicker picker;

	public interface TimeSelectListenner {
		void callBack(String time);
	}

	public AppTimeDialog(Context context, String title, String okText, String cancelText, int themeRes,
			boolean isStart, String date, TimeSelectListenner listener) {
		super(context, themeRes);
		this.title = title;
		this.okText = okText;
		this.cancelText = cancelText;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_alert_dialog);
		((TextView) findViewById(R.id.widget_dialog_title)).setText(title);
		findViewById(R.id.widget_dialog_message).setVisibility(View.GONE);
		// A new picker is built on each onCreate, so it opens at the current time.
		picker = new TimePicker(getContext());
		// Affects only how the picker displays the time; getCurrentHour reports 0 to 23 either
		// way.
		picker.setIs24HourView(true);
		((LinearLayout) findViewById(R.id.widget_dialog_root)).addView(picker, 1);
		Button ok = (Button) findViewById(R.id.positiveButton);
		ok.setText(okText);
		ok.setOnClickListener(this);
		Button cancel = (Button) findViewById(R.id.widget_dialog_negative);
		cancel.setText(cancelText);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.positiveButton) {
			// %02d pads both fields: hour 9 and minute 5 give "09:05".
			listener.callBack(String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute()));
		}
		dismiss();
	}
}
