package com.dormeto.androidjj.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dormeto.androidjj.fragment.FragmentOrganizationItem;

/** 圈子分页 */
public class FragmentOrganizationAdaper extends FragmentPagerAdapter {
	private String[] titles;

	public FragmentOrganizationAdaper(FragmentManager fm, String[] titles) {
		super(fm);
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return FragmentOrganizationItem.newInstance(position);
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
