/*
 * Shows two theme pages, download and installed, in a ViewPager with custom tab headers, and
 * colours its bars with the app's bg_theme colour. setupViews builds the pager, the tabs and a
 * receiver for "Update_Change_Theme" broadcasts that reapplies that colour; onDestroy unregisters
 * the receiver. The more button opens a filter dialog whose choice goes to the page-0 fragment.
 * Selecting page 1 hides that button and asks the installed page to load. Without a network
 * connection the activity opens on page 1.
 */
package com.ixnotix.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.adapter.ThemePagerAdapter;
import com.app.common.AppConfig;
import com.app.fragment.DownloadThemeFragment;
import com.app.fragment.InstallThemeFragment;
import com.app.common.ErrorLogger;
import com.app.common.AppUtils;
import com.app.dispatch.AppHelper;

import java.util.ArrayList;

public class ThemeActivity extends BaseActivity {
	private ViewPager viewPager;
	private ThemePagerAdapter pagerAdapter;
	private TabLayout tabLayout;
	private ArrayList<String> tabTitles = new ArrayList<>();
	private ImageView moreButton;
	private LinearLayout titleBar;
	private Toolbar toolbar;
	private ThemeChangeReceiver themeChangeReceiver;
	/**
	 * Maps dialog rows 0 to 4 to the filter codes "1", "0", "2", "3" and "4", so row 1 sends "0".
	 * The page-0 fragment is found by the pager tag for position 0; if it is not found, the choice
	 * is only logged.
	 */
	View.OnClickListener moreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new MaterialDialog.Builder(getActivity())
					.title(R.string.select_theme)
					.items(R.array.security_theme_items)
					.itemsCallback(new MaterialDialog.ListCallback() {
						@Override
						public void onSelection(MaterialDialog dialog, View itemView,
									  int which, CharSequence charSequence) {
							DownloadThemeFragment downloadThemeFragment = (DownloadThemeFragment) getSupportFragmentManager()
									.findFragmentByTag("android:switcher:" + R.id.pager_theme
											+ ":0");
							if (downloadThemeFragment != null) {
								if (which == 0) {
									downloadThemeFragment.filterThemes("1", true);
								} else if (which == 1) {
									downloadThemeFragment.filterThemes("0", true);
								} else if (which == 2) {
									downloadThemeFragment.filterThemes("2", true);
								} else if (which == 3) {
									downloadThemeFragment.filterThemes("3", true);
								} else if (which == 4) {
									downloadThemeFragment.filterThemes("4", true);
								}
							} else {
								ErrorLogger.logError("installFragment", "downloadThemeFragment null");
							}
						}
					}).show();
		}
	};
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(final int position) {
			updateMoreButton(position);
		}

		@Override
		public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(final int position) {
		}
	};

	/**
	 * Acts after 150 ms: position 1 asks the installed fragment to load if empty and hides the
	 * more button (INVISIBLE keeps its space), and any other position shows it.
	 */
	private void updateMoreButton(final int position) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (position == 1) {
					InstallThemeFragment installThemeFragment = (InstallThemeFragment) getSupportFragmentManager()
							.findFragmentByTag("android:switcher:" + R.id.pager_theme
									+ ":" + position);
					if (installThemeFragment != null) {
						installThemeFragment.loadIfEmpty();
					} else {
						ErrorLogger.logError("installFragment", "installFragment null");
					}
					moreButton.setVisibility(View.INVISIBLE);
				} else {
					moreButton.setVisibility(View.VISIBLE);
				}
			}
		}, 150);
	}

	/**
	 * Each view is null-checked, so a call made before setupViews has found them does nothing.
	 */
	private void applyThemeBackground() {
		if (titleBar != null) {
			titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
		}
		if (toolbar != null) {
			toolbar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
		}
		if (tabLayout != null) {
			tabLayout.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
		}
	}

	private void setupViews() {
		AppHelper.trackOnce(getActivity(), getString(R.string.Theme));
		updateBannerAd();
		// Title order fixes tab 0 as download and tab 1 as installed, which matches the positions
		// used by the filter lookup and updateMoreButton.
		tabTitles.add(getString(R.string.download));
		tabTitles.add(getString(R.string.installed));
		moreButton = (ImageView) findViewById(R.id.imgmore);
		moreButton.setOnClickListener(moreClickListener);
		titleBar = (LinearLayout) findViewById(R.id.lay_title_bar);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		tabLayout = (TabLayout) findViewById(R.id.tablayout);
		viewPager = (ViewPager) findViewById(R.id.pager_theme);
		pagerAdapter = new ThemePagerAdapter(getSupportFragmentManager(), tabTitles);
		viewPager.setAdapter(pagerAdapter);
		// Keeping every page offscreen-alive keeps their fragments attached, so the tag lookups
		// can find them.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
		viewPager.setOnPageChangeListener(pageChangeListener);
		tabLayout.setupWithViewPager(viewPager);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int tWidth = displayMetrics.widthPixels;
		ErrorLogger.logError("installFragment", "Count:" + tabLayout.getTabCount());
		// Each tab gets an inflated header with a minimum width of half the screen; for example,
		// 1080 px gives 540.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab mTabCase = tabLayout.getTabAt(i);
			LinearLayout mTabTitle = (LinearLayout) LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.tab_layout, tabLayout, false);
			TextView tTitle = (TextView) mTabTitle.findViewById(R.id.tab_title);
			tTitle.setMinWidth(tWidth / 2);
			if (mTabCase != null) {
				tTitle.setText(mTabCase.getText());
				mTabCase.setCustomView(mTabTitle);
			}
		}
		try {
			themeChangeReceiver = new ThemeChangeReceiver();
			// Registered with an app permission, so only senders holding
			// AppConfig.PERMISSION_APP_BROADCAST reach it; a registration failure is only logged.
			getActivity().registerReceiver(themeChangeReceiver, new IntentFilter("Update_Change_Theme"), AppConfig.PERMISSION_APP_BROADCAST, null);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		applyThemeBackground();
		// Offline, the tab is selected in a posted runnable after layout, and the pager is moved
		// to page 1 right away.
		if (AppUtils.isNetworkConnected(getActivity())) {
			viewPager.setCurrentItem(0, false);
		} else {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					tabLayout.getTabAt(1).select();
				}
			});
			viewPager.setCurrentItem(1, false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme);
		setupViews();
	}

	@Override
	protected void onDestroy() {
		try {
			// Wrapped in try because registration in setupViews may have failed, leaving nothing
			// registered to remove.
			getActivity().unregisterReceiver(themeChangeReceiver);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		super.onDestroy();
	}

	/**
	 * Reapplies the bg_theme colour on each "Update_Change_Theme" broadcast, so the bars follow a
	 * theme change while this screen is open.
	 */
	private class ThemeChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			applyThemeBackground();
		}
	}
}
