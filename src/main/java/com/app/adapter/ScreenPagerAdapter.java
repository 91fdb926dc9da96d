/*
 * Supplies two pager pages, a new ScreenBreakFragment at 0 and a new ScreenTransparentFragment at
 * 1, with titles taken by index from the constructor's list.
 */
package com.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.app.fragment.ScreenBreakFragment;
import com.app.fragment.ScreenTransparentFragment;

import java.util.ArrayList;

public class ScreenPagerAdapter extends FragmentPagerAdapter {

	String					className	= this.getClass().getName();
	ArrayList<String>	titles;

	public ScreenPagerAdapter(FragmentManager fm, ArrayList<String> listTitles) {
		super(fm);
		titles = listTitles;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int i) {
		if (i == 0)
			return new ScreenBreakFragment();
		else if (i == 1)
			return new ScreenTransparentFragment();

		// Only an index outside 0..1 reaches this, and the pager never asks for one.
		return null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// titles needs at least two entries in page order, or this throws
		// IndexOutOfBoundsException.
		return titles.get(position);
	}

}
