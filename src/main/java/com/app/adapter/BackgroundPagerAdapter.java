/*
 * Supplies the two pages of a background pager: page 0 builds a new DownloadBackgroundFragment and
 * page 1 a new InstallBackgroundFragment, with tab titles taken by index from the list passed in.
 */
package com.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.app.fragment.DownloadBackgroundFragment;
import com.app.fragment.InstallBackgroundFragment;

import java.util.ArrayList;

public class BackgroundPagerAdapter extends FragmentPagerAdapter {

    String className = this.getClass().getName();
    ArrayList<String> titles;

    public BackgroundPagerAdapter(FragmentManager fm, ArrayList<String> listTitles) {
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
            return new DownloadBackgroundFragment();
        else if (i == 1)
            return new InstallBackgroundFragment();


        // Reached only for an index outside 0..1. The pager asks only for positions below
        // getCount.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles must hold at least two entries in page order, or this throws
        // IndexOutOfBoundsException.
        return titles.get(position);
    }

}
