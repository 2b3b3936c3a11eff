/*
 * Supplies a two-page pager whose fragments are created on request: page 0 is a new
 * EdgeContactsChooser and any other index a new EdgeAppsChooser.
 */
package com.alrelin.edgecolornotification;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class EdgeContactPageAdapter extends FragmentPagerAdapter{
	/**
	 * getCount returns this value, so the pager only asks for indices 0 and 1.
	 */
	private int pagerCount = 2;

	public EdgeContactPageAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return pagerCount;
	}

	@Override
	public Fragment getItem(int i) {
		System.out.println("getitem called");
		Fragment fragment = null;
		if(i==0){
			fragment = new EdgeContactsChooser();
		}else{
			System.out.println("ELSE..." + i);
			fragment = new EdgeAppsChooser();
		}
		return fragment;
	}
}
