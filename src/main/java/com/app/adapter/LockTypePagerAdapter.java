/*
 * Supplies five lock-type pages in a fixed order: pattern, PIN, password, picture and paint. Each
 * is a new fragment built when the pager first needs that page, and tab titles are matched to
 * pages by index from the constructor's list.
 */
package com.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.app.fragment.PaintLockFragment;
import com.app.fragment.PasswordLockFragment;
import com.app.fragment.PatternLockFragment;
import com.app.fragment.PictureLockFragment;
import com.app.fragment.PinLockFragment;

import java.util.ArrayList;

public class LockTypePagerAdapter extends FragmentPagerAdapter {

    String className = this.getClass().getName();
    ArrayList<String> titles;

    public LockTypePagerAdapter(FragmentManager fm, ArrayList<String> listTitles) {
        super(fm);
        titles = listTitles;
    }

    @Override
    public int getCount() {
        // This count must match the number of branches in getItem and the size of titles.
        return 5;
    }

    @Override
    public Fragment getItem(int i) {
        if (i == 0)
            return new PatternLockFragment();
        else if (i == 1)
            return new PinLockFragment();
        else if (i == 2)
            return new PasswordLockFragment();
        else if (i == 3)
            return new PictureLockFragment();
        else if (i == 4)
            return new PaintLockFragment();

        // Returned only for an index outside 0..4, which the pager never requests.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 3, for example, returns titles.get(3), which must be the picture-lock title
        // because getItem(3) builds PictureLockFragment.
        return titles.get(position);
    }

}
