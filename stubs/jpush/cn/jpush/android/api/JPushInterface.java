/*
 * Stand-in for the JPush Android SDK's cn.jpush.android.api.JPushInterface (not served by any registry).
 * Only the members the app calls. It plays a push service that accepts every tag set.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Always 0; JPush itself can return errors.
				callback.gotResult(0, alias, tags);
			}
		});
	}
}
