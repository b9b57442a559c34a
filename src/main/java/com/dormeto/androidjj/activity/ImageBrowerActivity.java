package com.dormeto.androidjj.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeto.androidjj.AppApplication;
import com.dormeto.androidjj.R;
import com.dormeto.androidjj.common.http.AsyncImageLoaderLocal;

import java.util.ArrayList;

/**
 * 图片浏览：urls 中的图片逐页显示，从 position 开始
 */
public class ImageBrowerActivity extends Activity {
	private ArrayList<String> urls;
	private TextView top_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_brower_activity);
		((AppApplication) getApplication()).activities.add(this);
		urls = getIntent().getStringArrayListExtra("urls");
		int position = getIntent().getIntExtra("position", 0);
		initTop();
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		pager.setCurrentItem(position);
		showIndex(position);
	}

	private void initTop() {
		top_content = (TextView) findViewById(R.id.top_content);
		top_content.setTextColor(getResources().getColor(R.color.b));
		top_content.setTextSize(20);
		TextView top_back = (TextView) findViewById(R.id.top_back);
		top_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView top_share = (TextView) findViewById(R.id.top_share);
		top_share.setVisibility(View.GONE);
	}

	private void showIndex(int position) {
		top_content.setText((position + 1) + "/" + urls.size());
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final ImageView image = new ImageView(ImageBrowerActivity.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Drawable d = AsyncImageLoaderLocal.getInstance().loadDrawable(urls.get(position),
					new AsyncImageLoaderLocal.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl, String key) {
							if (imageDrawable != null) {
								image.setImageDrawable(imageDrawable);
							}
						}
					});
			if (d != null) {
				image.setImageDrawable(d);
			}
			container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
