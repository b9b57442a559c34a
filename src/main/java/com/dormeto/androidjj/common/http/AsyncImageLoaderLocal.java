package com.dormeto.androidjj.common.http;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 网络图片：内存缓存，后台下载，主线程回调 */
public class AsyncImageLoaderLocal {
	private static final AsyncImageLoaderLocal instance = new AsyncImageLoaderLocal();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, BitmapDrawable value) {
			return value.getBitmap().getByteCount() / 1024 + 1;
		}
	};

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl, String key);
	}

	public static AsyncImageLoaderLocal getInstance() {
		return instance;
	}

	public Drawable loadDrawable(String imageUrl, ImageCallback callback) {
		return loadDrawable2(imageUrl, "", callback);
	}

	public Drawable loadDrawable(String imageUrl, String key, ImageCallback callback) {
		return loadDrawable2(imageUrl, key, callback);
	}

	/** 有缓存直接返回；否则返回 null，加载后回调（失败时 Drawable 为 null） */
	public Drawable loadDrawable2(final String imageUrl, final String key, final ImageCallback callback) {
		BitmapDrawable cached = cache.get(imageUrl);
		if (cached != null) {
			return cached;
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				BitmapDrawable drawable = null;
				byte[] data = AsyncHttpConnection.fetch(imageUrl, null, null);
				Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null) {
					drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
					cache.put(imageUrl, drawable);
				}
				final Drawable d = drawable;
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(d, imageUrl, key);
					}
				});
			}
		});
		return null;
	}
}
