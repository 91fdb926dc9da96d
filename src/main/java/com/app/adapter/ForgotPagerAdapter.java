package com.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.app.fragment.ForgotEmailFragment;
import com.app.fragment.ForgotQuestionFragment;

public class ForgotPagerAdapter extends FragmentPagerAdapter {

    public ForgotPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int i) {
        if (i == 0)
            return new ForgotEmailFragment();
        else if (i == 1)
            return new ForgotQuestionFragment();

        return null;
    }

}
