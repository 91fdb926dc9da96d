/*
 * Shows a tabbed pager of five lock-type pages (pattern, PIN, password, picture, paint) and opens
 * it on the page that matches a lock-type code. The code comes from the "lock_type" intent extra,
 * or from the saved preference when that extra is absent. The codes do not match page positions
 * one to one: "1" opens page 0 and "0" opens page 1, while "2" to "4" open the pages with the same
 * number. The refresh methods look up each page's fragment by a tag built from the pager id and
 * that page's position. On destroy the activity broadcasts "updateLockType".
 */
package com.ixnotix.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.adapter.LockTypePagerAdapter;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;
import com.app.fragment.PaintLockFragment;
import com.app.fragment.PasswordLockFragment;
import com.app.fragment.PatternLockFragment;
import com.app.fragment.PictureLockFragment;
import com.app.fragment.PinLockFragment;

import java.util.ArrayList;

public class LockTypeActivity extends BaseActivity {
    private String tag = LockTypeActivity.class.getSimpleName();
    /**
     * The order of the titles sets each page's position, and the refresh methods' hard-coded
     * positions 0 to 4 depend on that order.
     */
    private ArrayList<String> titles = new ArrayList<String>();
    private LockTypePagerAdapter adapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LinearLayout titleBar;

    /**
     * setContentView must already have run, because this method looks up the tab layout, the pager
     * and the title bar by id.
     */
    private void setupTabs() {
        updateBannerAd();
        AppHelper.trackOnce(getActivity(),getString(com.ixnotix.applock.R.string.lock_types));
        titles.add(getString(com.ixnotix.applock.R.string.pattern));
        titles.add(getString(com.ixnotix.applock.R.string.pin));
        titles.add(getString(com.ixnotix.applock.R.string.password));
        titles.add(getString(com.ixnotix.applock.R.string.picture));
        titles.add(getString(com.ixnotix.applock.R.string.paint));
        adapter = new LockTypePagerAdapter(getSupportFragmentManager(), titles);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // The limit equals the page count, so all five fragments stay alive off screen and the
        // refresh methods can still find them by tag when they are not the visible page.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Each tab gets a custom view that copies its title. The view's minimum width is a third
        // of the screen, so on a 1080 px wide screen every tab is at least 360 px wide.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tabLayoutTab = tabLayout.getTabAt(i);
            LinearLayout tabView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_layout, tabLayout, false);
            TextView tabTextView = (TextView) tabView.findViewById(R.id.tab_title);
            tabTextView.setMinWidth(width / 3);
            // getTabAt can return null, and such a tab keeps its default view.
            if (tabLayoutTab != null) {
                tabTextView.setText(tabLayoutTab.getText());
                tabLayoutTab.setCustomView(tabView);
            }
        }

        // The intent extra takes priority over the preference. A value outside "0" to "4" leaves
        // the pager on its default first page.
        if (getIntent().hasExtra("lock_type")) {
            String lockType = getIntent().getStringExtra("lock_type");
            if (lockType.equals("1")) {
                viewPager.setCurrentItem(0);
            } else if (lockType.equals("0")) {
                viewPager.setCurrentItem(1);
            } else if (lockType.equals("2")) {
                viewPager.setCurrentItem(2);
            } else if (lockType.equals("3")) {
                viewPager.setCurrentItem(3);
            } else if (lockType.equals("4")) {
                viewPager.setCurrentItem(4);
            }
        } else {
            // When nothing is saved the default "1" applies, which opens the pattern page
            // (position 0). Each branch reads the preference again with the same default.
            if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("1")) {
                viewPager.setCurrentItem(0);
            } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("0")) {
                viewPager.setCurrentItem(1);
            } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("2")) {
                viewPager.setCurrentItem(2);
            } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("3")) {
                viewPager.setCurrentItem(3);
            } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("4")) {
                viewPager.setCurrentItem(4);
            }
        }
        titleBar=(LinearLayout)findViewById(R.id.lay_title_bar);
        applyThemeColors();
    }

    /**
     * Both views are null-checked, so this does nothing for a view the layout does not contain.
     */
    private void applyThemeColors()
    {
        if (titleBar != null) {
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }

        if(tabLayout != null)
        {
            tabLayout.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
    }

    /**
     * All three callbacks are empty, so page changes have no side effects here.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    };

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.locktype_activity);
        setupTabs();
    }

    /**
     * The PIN page sits at position 1. If that fragment has not been created yet, nothing is reset
     * and only an error is logged.
     */
    public void refreshPinLock() {
        PinLockFragment pinLockFragment = (PinLockFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        if (pinLockFragment != null) {
            pinLockFragment.resetConfiguration();
        } else {
            ErrorLogger.logError(tag, "pinLockFragment null");
        }
    }

    /**
     * The paint page is at position 4. The other refresh methods follow the same lookup-or-log
     * pattern.
     */
    public void refreshPaintLock() {
        PaintLockFragment paintLockFragment = (PaintLockFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":4");
        if (paintLockFragment != null) {
            paintLockFragment.resetConfiguration();
        } else {
            ErrorLogger.logError(tag, "paintLockFragment null");
        }
    }

    /**
     * The pattern page is at position 0.
     */
    public void refreshPatternLock() {
        PatternLockFragment patternLockFragment = (PatternLockFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        if (patternLockFragment != null) {
            patternLockFragment.resetConfiguration();
        } else {
            ErrorLogger.logError(tag, "patternLockFragment null");
        }
    }

    /**
     * The password page is at position 2.
     */
    public void refreshPasswordLock() {
        PasswordLockFragment passwordLockFragment = (PasswordLockFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
        if (passwordLockFragment != null) {
            passwordLockFragment.resetConfiguration();
        } else {
            ErrorLogger.logError(tag, "passwordLockFragment null");
        }
    }

    /**
     * The picture page is at position 3.
     */
    public void refreshPictureLock() {
        PictureLockFragment pictureLockFragment = (PictureLockFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3");
        if (pictureLockFragment != null) {
            pictureLockFragment.resetConfiguration();
        } else {
            ErrorLogger.logError(tag, "pictureLockFragment null");
        }
    }

    /**
     * Only receivers holding AppConfig.PERMISSION_APP_BROADCAST get the broadcast. A failure to
     * send is printed, not rethrown, so destruction still completes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            getActivity().sendBroadcast(new Intent("updateLockType"), AppConfig.PERMISSION_APP_BROADCAST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
