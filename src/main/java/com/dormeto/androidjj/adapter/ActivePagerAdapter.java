package com.dormeto.androidjj.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dormeto.androidjj.fragment.ActivePageFragment;

/** 活动分页 */
public class ActivePagerAdapter extends FragmentPagerAdapter {
	private String[] titles;

	public ActivePagerAdapter(FragmentManager fm, String[] titles) {
		super(fm);
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return ActivePageFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
