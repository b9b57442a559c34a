/*
 * Builds the group screen. It closes the main activity's drawer, then sets up a ViewPager whose
 * three pages (all, hot and mine groups) come from FragmentOrganizationAdaper through the child
 * fragment manager. A PagerSlidingTabStrip is bound to the pager to show the three titles.
 */
package com.dormeto.androidjj.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormeto.androidjj.R;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.adapter.FragmentOrganizationAdaper;
import com.dormeto.androidjj.widget.PagerSlidingTabStrip;

public class FragmentOrganization extends Fragment{
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private FragmentOrganizationAdaper adapter;
	private String[] titles = {"所有圈子","热门圈子","我的圈子" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity)getActivity()).closeDrawerLayout();
		 ((MainActivity)getActivity()).setIsFirstStute();
		View v=inflater.inflate(R.layout.fragment_active, null);
		
		tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);

		pager = (ViewPager) v.findViewById(R.id.pager);
		// The child fragment manager ties the page fragments to this fragment's lifecycle rather
		// than the activity's.
		adapter = new FragmentOrganizationAdaper(this.getChildFragmentManager(),titles);
		
		pager.setAdapter(adapter);
		
		// 设置Page间间距
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,getResources().getDisplayMetrics()); 
		// 4 dp is converted to pixels for the screen density, so a density of 2.0 gives 8 px.
		pager.setPageMargin(pageMargin);
		// 设置ViewPager
		tabs.setViewPager(pager);
		tabs.setUnderlineColor(getResources().getColor(R.color.f));
		tabs.setIndicatorColor(getResources().getColor(R.color.a));
		return v;
	}
	
}
