package com.dormeto.androidjj.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dormeto.androidjj.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 版本更新：询问，下载 apk 到外部存储，交给安装程序 */
public class UpdateManager {
	private final Context context;
	private final String apkFileName, url, message;
	private final Handler main = new Handler(Looper.getMainLooper());
	private ProgressDialog progressDialog;

	public UpdateManager(Context context, String apkFileName, String url, String message) {
		this.context = context;
		this.apkFileName = apkFileName;
		this.url = url;
		this.message = message;
	}

	public void startUpdate() {
		new AlertDialog.Builder(context).setTitle("版本更新").setMessage(message)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void download() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载...");
		progressDialog.setCancelable(false);
		progressDialog.setMax(100);
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				final File apk = new File(Environment.getExternalStorageDirectory(), apkFileName);
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.route(url)).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					final int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					int n, done = 0;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						if (total > 0) {
							final int percent = (int) (done * 100L / total);
							main.post(new Runnable() {
								@Override
								public void run() {
									progressDialog.setProgress(percent);
								}
							});
						}
					}
					out.close();
					in.close();
					conn.disconnect();
					ok = true;
				} catch (Exception e) {
					Logger.getInstance().e("UpdateManager", String.valueOf(e));
				}
				final boolean success = ok;
				main.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						if (success) {
							install(apk);
						} else {
							Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
