/*
 * A two-button alert dialog. The constructor stores the texts and listener and applies both cancel
 * settings; onCreate inflates widget_alert_dialog and fills in the title, message and button
 * labels; onClick, shared by both buttons, tells them apart by view id.
 */
package com.dormeto.androidjj.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dormeto.androidjj.R;

/**
 * Alert with a title, a message and two buttons (R.id.positiveButton and a negative one).
 * The positive button hands itself to the listener, then dismisses the dialog; the negative one only dismisses it.
 */
public class AppAlertDialog extends Dialog implements View.OnClickListener {
	private String title, message, positiveText, negativeText;
	/**
	 * Has to be non-null whenever the positive button can be pressed, since onClick calls it
	 * without a check.
	 */
	private AppAlertDialogListener listener;

	public interface AppAlertDialogListener {
		void onClick(View view);
	}

	/**
	 * themeResId goes to the Dialog constructor; cancelable covers the back key, and
	 * cancelOnTouchOutside covers taps outside the window.
	 */
	public AppAlertDialog(Context context, boolean cancelable, String title, String message, String positiveText,
			String negativeText, int themeResId, AppAlertDialogListener listener, boolean cancelOnTouchOutside) {
		super(context, themeResId);
		this.title = title;
		this.message = message;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
		this.listener = listener;
		setCancelable(cancelable);
		setCanceledOnTouchOutside(cancelOnTouchOutside);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to provide widget_dialog_title, widget_dialog_message, positiveButton and
		// widget_dialog_negative; a missing id makes findViewById return null and the calls below
		// throw.
		setContentView(R.layout.widget_alert_dialog);
		((TextView) findViewById(R.id.widget_dialog_title)).setText(title);
		((TextView) findViewById(R.id.widget_dialog_message)).setText(message);
		Button positive = (Button) findViewById(R.id.positiveButton);
		positive.setText(positiveText);
		positive.setOnClickListener(this);
		Button negative = (Button) findViewById(R.id.widget_dialog_negative);
		negative.setText(negativeText);
		negative.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.positiveButton) {
			listener.onClick(v);
		}
		// Runs after the listener returns, so the listener still sees the dialog showing, and it
		// runs for every button.
		dismiss();
	}
}
