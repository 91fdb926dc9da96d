/*
 * Supplies a two-page pager that creates a DownloadThemeFragment at position 0 and an
 * InstallThemeFragment at position 1. Each page title is read from the titles list by position, so
 * that list needs at least two entries.
 */
package com.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.app.fragment.DownloadThemeFragment;
import com.app.fragment.InstallThemeFragment;

import java.util.ArrayList;

public class ThemePagerAdapter extends FragmentPagerAdapter{

	ArrayList<String> titles;
	String tag = this.getClass().getName();
	
	public ThemePagerAdapter(FragmentManager fm,ArrayList<String> titles) {
		super(fm);
		this.titles = titles;
	}

	@Override
	public int getCount() {
		// The page count is fixed at 2, which keeps the pager from asking getItem for the null
		// branch.
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		if(position == 0){
			return new DownloadThemeFragment();
		} else if(position == 1){
			return new InstallThemeFragment();
		} else {
			return null;
		}
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

}
