package com.dormeto.androidjj.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.dormeto.androidjj.AppConfig;
import com.dormeto.androidjj.activity.ImageBrowerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FunctionUtils {
	private static final Handler main = new Handler(Looper.getMainLooper());
	private static ProgressDialog loadingDialog;

	/** 加载框，任何线程可调用 */
	public static void showLoadingDialog(final Context context) {
		main.post(new Runnable() {
			@Override
			public void run() {
				closeLoading();
				if (context instanceof Activity && ((Activity) context).isFinishing()) {
					return;
				}
				loadingDialog = new ProgressDialog(context);
				loadingDialog.setMessage("加载中...");
				loadingDialog.show();
			}
		});
	}

	public static void dissmisLoadingDialog() {
		main.post(new Runnable() {
			@Override
			public void run() {
				closeLoading();
			}
		});
	}

	private static void closeLoading() {
		if (loadingDialog != null) {
			try {
				loadingDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// window already gone with its activity
			}
			loadingDialog = null;
		}
	}

	/** 图库选图，requestCode 10001 */
	public static void startPicSelect(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, 10001);
	}

	/** 拍照存到 getFilePath()/fileName，requestCode 20001 */
	public static void startCameraAction(Activity activity, String fileName) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getFilePath(), fileName)));
		activity.startActivityForResult(intent, 20001);
	}

	/** 裁剪到 outPath，requestCode 20002 */
	public static void startPhotoZoom(Activity activity, String outPath, Uri uri, int outputX, int outputY) {
		File out = new File(outPath);
		out.getParentFile().mkdirs();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", outputX);
		intent.putExtra("aspectY", outputY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		activity.startActivityForResult(intent, 20002);
	}

	public static String getFilePath() {
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.PIC);
		file.mkdirs();
		return file.getPath();
	}

	public static String getDate() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
	}

	/** The loaders hand out BitmapDrawables. */
	public static Bitmap drawable2Bitmap(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}

	/** 缩放到短边为 edgeLength 后取中间的正方形 */
	public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (edgeLength <= 0 || w <= 0 || h <= 0) {
			return bitmap;
		}
		int shortSide = Math.min(w, h);
		int sw = Math.max(edgeLength, w * edgeLength / shortSide);
		int sh = Math.max(edgeLength, h * edgeLength / shortSide);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
		return Bitmap.createBitmap(scaled, (sw - edgeLength) / 2, (sh - edgeLength) / 2, edgeLength, edgeLength);
	}

	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 标签画在背景图中间，作地图标记 */
	public static Bitmap createBitmap(Bitmap label, Bitmap background) {
		int w = Math.max(label.getWidth(), background.getWidth());
		int h = Math.max(label.getHeight(), background.getHeight());
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(background, (w - background.getWidth()) / 2f, (h - background.getHeight()) / 2f, null);
		canvas.drawBitmap(label, (w - label.getWidth()) / 2f, (h - label.getHeight()) / 2f, null);
		return result;
	}

	/** 系统分享 */
	public static void startShareSDK(Context context, String title, String text, String url, String image) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, title + "\n" + text + "\n" + url);
		context.startActivity(Intent.createChooser(send, "分享"));
	}

	public static void imageBrower(Context context, int position, ArrayList<String> urls) {
		Intent intent = new Intent(context, ImageBrowerActivity.class);
		intent.putExtra("position", position);
		intent.putStringArrayListExtra("urls", urls);
		context.startActivity(intent);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
