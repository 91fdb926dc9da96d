/*
 * Supplies the two settings pages, a new PrivacyFragment at 0 and a new GeneralFragment at 1, with
 * tab titles taken by index from the list passed to the constructor.
 */
package com.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.app.fragment.GeneralFragment;
import com.app.fragment.PrivacyFragment;

import java.util.ArrayList;

public class SettingsPagerAdapter extends FragmentPagerAdapter {

    String className = this.getClass().getName();
    ArrayList<String> titles;

    public SettingsPagerAdapter(FragmentManager fm, ArrayList<String> listTitles) {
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
            return new PrivacyFragment();
        else if (i == 1)
            return new GeneralFragment();


        // Only an index outside 0..1 reaches this, and the pager never requests one.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles must list the privacy title first and the general title second to match getItem.
        return titles.get(position);
    }

}
