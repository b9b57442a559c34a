/*
 * Dialog offering two options, titled and labelled by the constructor arguments with gender texts
 * used for any that are null. The preselected option is marked only by a check icon drawn to its
 * right. Tapping either option reports 1 or 2 to the listener and then dismisses the dialog, so
 * the options act as buttons rather than a kept selection.
 */
package com.dormeto.androidjj.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dormeto.androidjj.Interface.Interface;
import com.dormeto.androidjj.R;

public class AppChooseDialog extends Dialog implements View.OnClickListener {
	public Interface.AppChooseDialogCallbackListener listener; // 当前接口
	String btn1Title, btn2Title, title;
	/**
	 * 0 marks neither option, 1 the first and 2 the second; any other value leaves the icons as
	 * the layout defines them.
	 */
	int defaultCheched;
	private Context context;

	// 构造函数
	public AppChooseDialog(Context context, String titles, String btn1Titles,
			String btn2Titles, int defaultCheched, int theme,
			Interface.AppChooseDialogCallbackListener listener) {
		super(context, theme);
		this.listener = listener;
		this.btn1Title = btn1Titles;
		this.btn2Title = btn2Titles;
		this.title = titles;
		this.defaultCheched = defaultCheched;
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.common_choose_dialog);
		TextView titleTextView = (TextView) findViewById(R.id.dialogTitle);
		titleTextView.setText(title != null ? title : "性别");

		RadioButton radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
		radioButton1.setText(btn1Title != null ? btn1Title : "男");
		radioButton1.setOnClickListener(this);
		RadioButton radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
		radioButton2.setText(btn2Title != null ? btn2Title : "女");
		radioButton2.setOnClickListener(this);
		// setBounds is needed because setCompoundDrawables draws using the drawable's own bounds;
		// without them the icon would have no size.
		Drawable drawable = context.getResources().getDrawable(
				R.drawable.yes); // 得到图片
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight()); // 设置图片宽高
		// The three checks are independent; e.g. defaultCheched 2 skips the first two and clears
		// radioButton1 while marking radioButton2.
		if (defaultCheched == 0) {
			radioButton1.setCompoundDrawables(null, null, null, null);
			radioButton2.setCompoundDrawables(null, null, null, null);
		}
		if (defaultCheched == 1) {
			radioButton1
					.setCompoundDrawables(null, null, drawable, null); // 设置控件右图标
			radioButton2.setCompoundDrawables(null, null, null, null);
		}
		if (defaultCheched == 2) {
			radioButton1.setCompoundDrawables(null, null, null, null);
			radioButton2.setCompoundDrawables(null, null, drawable, null); // 设置控件右图标
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radioButton1:
			// The reported codes match the defaultCheched numbering, so passing a result back in
			// as defaultCheched marks the last choice.
			listener.callBack(1);
			break;
		case R.id.radioButton2:
			listener.callBack(2);
			break;
		}
		// Dismissal comes after the callback, so the listener runs while the dialog is still
		// showing.
		dismiss();
	}

}
