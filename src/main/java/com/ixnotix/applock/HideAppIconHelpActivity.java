package com.ixnotix.applock;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;
import com.app.views.LoadingIndicator;

/**
 * Shows ways to open the app once its launcher icon is hidden, and toggles the hiding.
 */
public class HideAppIconHelpActivity extends BaseActivity {
    private TextView hideButton;
    private TextView tryBrowserButton;
    private TextView dialerHideButton;
    private TextView tryDialerButton;
    private LoadingIndicator loader;
    private FrameLayout titleBar;
    private TextView browserLabel;
    private TextView browserUrlLabel;
    private TextView dialerLabel;
    private TextView dialerNumberLabel;
    private Handler handler = new Handler();
    /**
     * Runs 6 seconds after a toggle to close the loader and refresh both button labels from the
     * saved preference.
     */
    private Runnable restoreRunnable = new Runnable() {
        @Override
        public void run() {
            loader.dismissDialog();
            updateHideButtonText();


        }
    };

    /**
     * Hiding saves stringOne and disables the launcher component before broadcasting. Showing
     * saves stringZero and broadcasts before re-enabling it. Both paths show the loader and
     * schedule the 6000 ms restore.
     */
    private void setAppIconHidden(boolean hide) {

        if (hide == true) {
            AppHelper.trackWithParams(getActivity(), getString(R.string.dashboard), getString(R.string.hide_app), "ON");
            AppUtils.savePreference(getActivity(), PreferenceKeys.hideAppKey, DefaultValues.stringOne);
            hideLauncherIcon();
            sendBroadcast(new Intent("updateHideApp"), AppConfig.PERMISSION_APP_BROADCAST);
            loader.run();
            handler.postDelayed(restoreRunnable, 6000);
        } else {
            AppHelper.trackWithParams(getActivity(), getString(R.string.dashboard), getString(R.string.hide_app), "OFF");
            AppUtils.savePreference(getActivity(), PreferenceKeys.hideAppKey, DefaultValues.stringZero);
            sendBroadcast(new Intent("updateHideApp"), AppConfig.PERMISSION_APP_BROADCAST);
            showLauncherIcon();
            loader.run();
            handler.postDelayed(restoreRunnable, 6000);
        }
    }

    private void applyTheme() {
        if (titleBar != null) {
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (tryBrowserButton != null) {
            tryBrowserButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (hideButton != null) {
            hideButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (dialerHideButton != null) {
            dialerHideButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (tryDialerButton != null) {
            tryDialerButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (browserLabel != null) {
            browserLabel.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));
        }
        if (browserUrlLabel != null) {
            browserUrlLabel.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));
        }
        if (dialerLabel != null) {
            dialerLabel.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));
        }
        if (dialerNumberLabel != null) {
            dialerNumberLabel.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));
        }
    }

    /**
     * Both buttons always show the same label. hideAppKey equal to stringOne means hidden, and a
     * missing value counts as shown.
     */
    private void updateHideButtonText() {
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.hideAppKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
            hideButton.setText(getString(R.string.unhide_it_now));
            dialerHideButton.setText(getString(R.string.unhide_it_now));
        } else {
            hideButton.setText(getString(R.string.hide_it_now));
            dialerHideButton.setText(getString(R.string.hide_it_now));
        }
    }

    public void hideLauncherIcon() {
        ComponentName component = new ComponentName(getActivity(), SplashActivity.class);
        // Disabling SplashActivity removes its launcher entry. DONT_KILL_APP keeps the running
        // process alive, so this screen stays open.
        getActivity().getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public void showLauncherIcon() {
        ComponentName component = new ComponentName(getActivity(), SplashActivity.class);
        getActivity().getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hideappiconhelp);
        updateBannerAd();
        loader = new LoadingIndicator(getActivity(), true);
        // hideAppOnceKey is reset to -1 each time this screen opens.
        AppUtils.savePreference(getApplicationContext(), PreferenceKeys.hideAppOnceKey, -1);

        hideButton = (TextView) findViewById(R.id.txtwebhide);
        hideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button's current label decides the direction, so updateHideButtonText must
                // set the labels before any click.
                if (hideButton.getText().toString().trim().equals(getString(R.string.hide_it_now))) {
                    setAppIconHidden(true);
                } else {
                    setAppIconHidden(false);
                }
            }
        });
        dialerHideButton = (TextView) findViewById(R.id.txtdialehide);
        dialerHideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (dialerHideButton.getText().toString().trim().equals(getString(R.string.hide_it_now))) {
                    setAppIconHidden(true);
                } else {
                    setAppIconHidden(false);
                }
            }
        });
        updateHideButtonText();

        tryBrowserButton = (TextView) findViewById(R.id.txtwebtry);
        tryBrowserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // If no activity can handle the intent, the failure is only printed.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.using_browser_url)));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tryDialerButton = (TextView) findViewById(R.id.txtdialertry);
        tryDialerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // An empty tel: URI opens the dialer with no number filled in.
                    intent.setData(Uri.parse("tel:"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        browserLabel = (TextView) findViewById(R.id.txt_using_browser);
        browserUrlLabel = (TextView) findViewById(R.id.txt_using_browser_url);
        dialerLabel = (TextView) findViewById(R.id.txt_using_dialer);
        dialerNumberLabel = (TextView) findViewById(R.id.txt_using_dialer_numer);
        titleBar = (FrameLayout) findViewById(R.id.frm_title_bar);

        applyTheme();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending restore so it cannot touch the loader after the activity is destroyed.
        handler.removeCallbacks(restoreRunnable);
        super.onDestroy();
    }

}
