package com.ixnotix.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.adapter.ForgotPagerAdapter;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;

/**
 * A two-tab pager for recovering access. The title, and the create screen opened afterwards,
 * depend on the stored lock type.
 */
public class ForgotPasswordActivity extends BaseActivity {
    private ViewPager pager;
    private ForgotPagerAdapter pagerAdapter;
    private LinearLayout titleBar;
    private TextView rightTab;
    private TextView leftTab;
    private TextView titleView;

    View.OnClickListener rightTabClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            pager.setCurrentItem(1, true);
        }
    };
    View.OnClickListener leftTabClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            pager.setCurrentItem(0, true);
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int i) {
        }

        public void onPageScrolled(int i, float v, int i1) {

        }

        public void onPageSelected(int position) {
            updateTabs(position);
        }

    };

    /**
     * Page 0 highlights the left tab, page 1 the right tab. Any other position leaves both tabs
     * unchanged.
     */
    private void updateTabs(int position) {
        if (position == 0) {
            leftTab.setTextColor(AppUtils.getColorFromApp(getActivity(), "txt_white"));
            rightTab.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));
            leftTab.setBackground(AppUtils.getDrawableFromApp(getActivity(), "tab_left_on"));
            rightTab.setBackground(AppUtils.getDrawableFromApp(getActivity(), "tab_right"));
        } else if (position == 1) {
            leftTab.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));
            rightTab.setTextColor(AppUtils.getColorFromApp(getActivity(), "txt_white"));
            rightTab.setBackground(AppUtils.getDrawableFromApp(getActivity(), "tab_right_on"));
            leftTab.setBackground(AppUtils.getDrawableFromApp(getActivity(), "tab_left"));
        }
    }

    private void setupViews() {
        AppHelper.trackOnce(getActivity(), getString(R.string.Forgot_Password));
        pager = (ViewPager) findViewById(R.id.pager_forgot_password);
        pagerAdapter = new ForgotPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // An offscreen limit equal to the page count keeps every page alive, so input on one tab
        // survives switching to the other.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setCurrentItem(0, true);
        rightTab = (TextView) findViewById(R.id.txtsec_ques);
        if (rightTab != null) {
            rightTab.setOnClickListener(rightTabClickListener);
        }
        leftTab = (TextView) findViewById(R.id.txtemail);
        if (leftTab != null) {
            leftTab.setOnClickListener(leftTabClickListener);
        }
        titleView = (TextView) findViewById(R.id.txttitle);
        // Lock type codes are "1" pattern (also the default when unset), "0" PIN, "2" password,
        // "3" picture and "4" paint. Any other value leaves the title as laid out.
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("1")) {
            titleView.setText(getString(R.string.forgot_pattern));
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("0")) {
            titleView.setText(getString(R.string.forgot_pin));
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("2")) {
            titleView.setText(getString(R.string.forgot_password));
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("3")) {
            titleView.setText(getString(R.string.forgot_picture));
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("4")) {
            titleView.setText(getString(R.string.forgot_paint));
        }

        titleBar = (LinearLayout) findViewById(R.id.lay_title_bar);

        applyTheme();
    }

    private void applyTheme() {
        if (titleBar != null) {
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        // updateTabs uses leftTab and rightTab without null checks, so this must run after both
        // are looked up.
        updateTabs(pager.getCurrentItem());

    }

    /**
     * Broadcasts "closeactivity" first so any open LockActivity finishes, then opens the create
     * screen for the current lock type. An unknown lock type starts nothing and leaves this screen
     * open.
     */
    public void openCreateScreen() {
        sendBroadcast(new Intent("closeactivity"), AppConfig.PERMISSION_APP_BROADCAST);
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("1")) {
            startActivity(new Intent(getApplicationContext(), CreatePatternActivity.class));
            finish();
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("0")) {
            startActivity(new Intent(getApplicationContext(), CreatePinActivity.class));
            finish();
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("2")) {
            startActivity(new Intent(getApplicationContext(), CreatePasswordActivity.class));
            finish();
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("3")) {
            startActivity(new Intent(getApplicationContext(), CreatePictureLockActivity.class));
            finish();
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("4")) {
            startActivity(new Intent(getApplicationContext(), CreatePaintLockActivity.class));
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgotpassword);
        setAdsEnabled(false);
        setupViews();

    }
}
