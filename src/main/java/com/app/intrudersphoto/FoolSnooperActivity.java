/*
 * Lets the user pick between two screens shown as tabs in a ViewPager, backed by
 * ScreenBreakFragment and ScreenTransparentFragment. initViews connects the pager to the
 * TabLayout, replaces each tab with a full-width custom title view, opens the tab that matches the
 * saved foolSnooperScreenKey value, and tints the title bar and tabs with the theme color. The
 * public refresh methods find a page's fragment through its pager tag and ask it to reset its
 * applied state.
 */
package com.app.intrudersphoto;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.adapter.ScreenPagerAdapter;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.fragment.ScreenBreakFragment;
import com.app.fragment.ScreenTransparentFragment;
import com.app.magic.MagicScreenLockActivity;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class FoolSnooperActivity extends BaseActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ScreenPagerAdapter pagerAdapter;
    private LinearLayout titleBar;
    /**
     * Used only as the log tag when a fragment lookup fails.
     */
    private String lockScreenName = MagicScreenLockActivity.class.getSimpleName();
    /**
     * Filled in initViews in tab order. Index 0 is the position the refresh code casts to
     * ScreenBreakFragment, and index 1 the position it casts to ScreenTransparentFragment.
     */
    private ArrayList<String> tabTitles = new ArrayList<>();

    private void initViews() {
        titleBar = (LinearLayout) findViewById(R.id.lay_title_bar);
        tabTitles.add(getString(R.string.screen_break));
        tabTitles.add(getString(R.string.screen_transparent));
        pagerAdapter = new ScreenPagerAdapter(getSupportFragmentManager(), tabTitles);

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The limit equals the page count, so both fragments stay attached and the tag lookups in
        // the refresh methods can find either one even when its tab is not showing.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // This local shadows the tabLayout field, so this.tabLayout is named explicitly as the
            // parent for layout params. attachToRoot is false because setCustomView attaches the
            // view.
            LinearLayout tabLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_layout, this.tabLayout, false);
            TextView tabTextView = (TextView) tabLayout.findViewById(R.id.tab_title);
            // The minimum width is the full display width in pixels, so each custom tab title is
            // at least as wide as the screen.
            tabTextView.setMinWidth(width);
            if (tab != null) {
                tabTextView.setText(tab.getText());
                tab.setCustomView(tabLayout);
            }
        }
        // A saved "1" selects the first tab and "2" the second. The default "0", or any other
        // value, leaves the pager on its initial page.
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.foolSnooperScreenKey, "0").equals("1")) {
            viewPager.setCurrentItem(0, true);
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.foolSnooperScreenKey, "0").equals("2")) {
            viewPager.setCurrentItem(1, true);
        }
        applyTheme();
    }

    private void applyTheme(){
        if (titleBar != null) {
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (tabLayout != null) {
            tabLayout.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
    }
    public void refreshScreenBreak() {
        // The tag is built from the pager's view id and page position 0. If no fragment has that
        // tag, the call is only logged and nothing is reset.
        ScreenBreakFragment screenBreakFragment = (ScreenBreakFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        if(screenBreakFragment!=null) {
            screenBreakFragment.resetApplied();
        }else {
            ErrorLogger.logError(lockScreenName, "ScreenBreakFragment null");
        }
    }

    public void refreshScreenTransparent() {
        // Same lookup as refreshScreenBreak, but for position 1 and the transparent-screen
        // fragment.
        ScreenTransparentFragment screenTransparentFragment = (ScreenTransparentFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        if(screenTransparentFragment!=null) {
            screenTransparentFragment.resetApplied();
        }else {
            ErrorLogger.logError(lockScreenName, "ScreenTransparentFragment null");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fool_snooper_activity);
        initViews();
    }
}
