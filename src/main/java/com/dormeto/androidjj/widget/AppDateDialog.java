/*
 * Date picker dialog built on the alert layout. onCreate hides the message, creates a DatePicker
 * set to the parsed date or today, and inserts it below the title; OK formats the picker's year,
 * month and day and passes them to the listener, and either button dismisses.
 */
package com.dormeto.androidjj.widget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeto.androidjj.R;

/**
 * Date picker dialog; OK reports the date as "yyyy-MM-dd". A parseable `date` is preselected.
 */
public class AppDateDialog extends Dialog implements View.OnClickListener {
	private String title, okText, cancelText, date;
	private TimeSelectListenner listener;
	private DatePicker picker;

	public interface TimeSelectListenner {
		void callBack(String date);
	}

	public AppDateDialog(Context context, String title, String okText, String cancelText, int themeRes,
			boolean isStart, String date, TimeSelectListenner listener) {
		super(context, themeRes);
		this.title = title;
		this.okText = okText;
		this.cancelText = cancelText;
		// Read only in onCreate to choose the first date shown.
		this.date = date;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_alert_dialog);
		((TextView) findViewById(R.id.widget_dialog_title)).setText(title);
		findViewById(R.id.widget_dialog_message).setVisibility(View.GONE);
		picker = new DatePicker(getContext());
		// Starts at the current time; if date is null or fails to parse, it stays on today.
		Calendar c = Calendar.getInstance();
		try {
			if (date != null) {
				// SimpleDateFormat is lenient by default, so an out-of-range month such as 13
				// rolls over into the next year instead of throwing, and text after the day is
				// ignored.
				c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
			}
		} catch (ParseException e) {
			// 无初始日期：今天
		}
		// Calendar.MONTH is zero-based, just as DatePicker expects, and the null listener means
		// picker changes raise no callback; the next line adds the picker at index 1 of
		// widget_dialog_root, right after the title.
		picker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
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
			// getMonth is zero-based, hence +1: month index 2 and day 5 give "03" and "05"; %04d
			// pads the year to four digits.
			listener.callBack(String.format("%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1,
					picker.getDayOfMonth()));
		}
		dismiss();
	}
}
