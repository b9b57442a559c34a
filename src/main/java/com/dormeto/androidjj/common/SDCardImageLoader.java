package com.dormeto.androidjj.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

/** 本地图片：后台按 smallRate 缩小解码，缓存，主线程回调 */
public class SDCardImageLoader {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount() / 1024 + 1;
		}
	};

	public interface ImageCallback {
		void imageLoaded(Bitmap bmp);
	}

	/** screenW/screenH: 屏幕尺寸，缩放由每次调用的 smallRate 决定 */
	public SDCardImageLoader(int screenW, int screenH) {
	}

	public Bitmap loadDrawable(final int smallRate, final String filePath, final ImageCallback callback) {
		Bitmap cached = cache.get(filePath);
		if (cached != null) {
			return cached;
		}
		new Thread() {
			@Override
			public void run() {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = smallRate;
				final Bitmap bmp = BitmapFactory.decodeFile(filePath, opts);
				if (bmp == null) {
					return;
				}
				cache.put(filePath, bmp);
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(bmp);
					}
				});
			}
		}.start();
		return null;
	}
}
