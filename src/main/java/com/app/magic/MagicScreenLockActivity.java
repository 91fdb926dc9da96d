package com.app.magic;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.adapter.MagicPagerAdapter;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.fragment.MagicFingerFragment;
import com.app.fragment.MagicStopFragment;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class MagicScreenLockActivity extends BaseActivity  {

    /**
     * Variable
     */
    private String tag = MagicScreenLockActivity.class.getSimpleName();
    /**
     * UI Variable
     */

    private LinearLayout titleBar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MagicPagerAdapter adapter;

    private ArrayList<String> tabTitles = new ArrayList<>();



    /**
     * Method to setup tabs
     */
    private void setupTabs() {
        titleBar = (LinearLayout) findViewById(R.id.lay_title_bar);
        tabTitles.add(getString(R.string.finger_print_title));
        tabTitles.add(getString(R.string.app_stopped_title));


        adapter = new MagicPagerAdapter(getSupportFragmentManager(), tabTitles);

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(adapter.getCount());

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int width = displaymetrics.widthPixels;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            LinearLayout tabView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_layout, tabLayout, false);
            TextView tabTitle = (TextView) tabView.findViewById(R.id.tab_title);
            tabTitle.setMinWidth(width / 2);
            if (tab != null) {

                tabTitle.setText(tab.getText());
                tab.setCustomView(tabView);

            }
        }

        if(AppUtils.getStringPref(getActivity(), PreferenceKeys.maskFunScreenKey, "0").equals("2")){
            viewPager.setCurrentItem(0, true);
        }else if(AppUtils.getStringPref(getActivity(), PreferenceKeys.maskFunScreenKey, "0").equals("1")){
            viewPager.setCurrentItem(1, true);
        }
        applyTheme();
    }

    /**
     * Method to Apply theme
     */
    private void applyTheme() {
        if (titleBar != null)
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));

        if (tabLayout != null)
            tabLayout.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
    }
    public void refreshStopFragment() {
        MagicStopFragment magicStopFragment = ((MagicStopFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 1));
        if(magicStopFragment != null){
            magicStopFragment.resetState();
        }else{
            ErrorLogger.logError(tag, "magicStopFragment null");
        }
    }

    public void refreshFingerFragment() {
        MagicFingerFragment magicFingerFragment = ((MagicFingerFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 0));

        if(magicFingerFragment != null){
            magicFingerFragment.resetState();
        }else{
            ErrorLogger.logError(tag, "magicFingerFragment null");
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.magic_lock_screen);
        setupTabs();
    }
}
