package com.dormeto.androidjj.common;

import android.util.Log;

public class Logger {
	private static final Logger instance = new Logger();

	private Logger() {
	}

	public static Logger getInstance() {
		return instance;
	}

	public void e(String tag, Object msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public void i(String tag, Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void d(String tag, Object msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
