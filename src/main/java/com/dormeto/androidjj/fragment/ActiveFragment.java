/*
 * Builds the activities screen as a swipeable ViewPager with a tab strip above it. The pager's
 * adapter gets the child fragment manager and the four tab titles, and the tab strip is bound to
 * the pager only after the adapter has been set.
 */
package com.dormeto.androidjj.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.adapter.ActivePagerAdapter;
import com.dormeto.androidjj.widget.PagerSlidingTabStrip;

/**
 *         活动分页
 */
public class ActiveFragment extends Fragment {
	
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private ActivePagerAdapter adapter;
	private final Handler handler = new Handler();
	
	/**
	 * Each entry is passed to the pager adapter as a tab title.
	 */
	private String[] titles = new String[]{"已报名","我的兴趣","热门活动","所有活动"};
	
	private Drawable oldBackground = null;
	private int currentColor = 0xFF666666;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_active, null);
		tabs = (PagerSlidingTabStrip)v.findViewById(R.id.tabs);
		pager = (ViewPager)v.findViewById(R.id.pager);
		adapter = new ActivePagerAdapter(getChildFragmentManager(),titles);
		tabs.setShouldExpand(true);
		tabs.setFullScreen(true);
		pager.setAdapter(adapter);
		// Converts 4 dp to pixels for the current screen, so a density of 2.0 gives an 8 px gap
		// between pages.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		tabs.setViewPager(pager);
		tabs.setUnderlineColor(getResources().getColor(R.color.f));
		tabs.setIndicatorColor(getResources().getColor(R.color.a));
		return v;
	}
	
}
