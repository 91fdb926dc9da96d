package com.ixnotix.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;
import com.app.paintlockview.PaintLockView;
import com.app.passwordlockview.PasswordLockView;
import com.app.patternlockview.DefaultPatternLockView;
import com.app.patternlockview.ThemePatternLockView;
import com.app.picturelockview.PictureLockView;
import com.app.pinlockview.PinLockView;

/**
 * Shows the lock view that matches the stored lock type, for the package named in the "pkg" extra.
 * Finishes when a "closeactivity" broadcast arrives.
 */
public class LockActivity extends BaseActivity {
    private DefaultPatternLockView patternLockView;
    private ThemePatternLockView themedPatternLockView;
    private PinLockView pinLockView;
    private PasswordLockView passwordLockView;
    private PictureLockView pictureLockView;
    private PaintLockView paintLockView;
    private Intent intent = null;
    CloseActivityReceiver closeReceiver = new CloseActivityReceiver();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {

            intent = getIntent();
            // Zooms in only when locking this app itself; other packages open with no animation.
            if (intent.hasExtra("pkg")) {
                if (intent.getStringExtra("pkg").equalsIgnoreCase(getPackageName())) {
                    overridePendingTransition(R.anim.zoom_enter, 0);
                } else {
                    overridePendingTransition(0, 0);
                }
            }
            // Without a "pkg" extra no lock view is set, but the receiver is still registered.
            if (intent.hasExtra("pkg")) {
                String packageName = intent.getStringExtra("pkg");
                if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("1")) {

                    // An empty saved theme package means the default pattern view. A saved theme
                    // whose package is not installed also falls back to the default, built with
                    // the application context instead of the activity.
                    if (AppUtils.getSavedThemePackage(getApplicationContext()).equals("")) {
                        patternLockView = new DefaultPatternLockView(null, packageName, this, true, null);
                        patternLockView.setLaunchIntent(intent);
                        setContentView(patternLockView);
                    } else if (AppUtils.isPackageInstalled(getApplicationContext(), AppUtils.getSavedThemePackage(getApplicationContext()))) {
                        themedPatternLockView = new ThemePatternLockView(null, packageName, AppUtils.getSavedThemePackage(getApplicationContext()), this, true, null);
                        themedPatternLockView.setIntent(intent);
                        setContentView(themedPatternLockView);
                    } else {
                        patternLockView = new DefaultPatternLockView(null, packageName, getApplicationContext(), true, null);
                        patternLockView.setLaunchIntent(intent);
                        setContentView(patternLockView);
                    }

                } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("0")) {
                    pinLockView = new PinLockView(null, packageName, this, true, null);
                    pinLockView.setIntent(intent);
                    setContentView(pinLockView);
                } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("2")) {
                    passwordLockView = new PasswordLockView(null, packageName, this, true, null);
                    passwordLockView.setLaunchIntent(intent);
                    setContentView(passwordLockView);
                } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("3")) {
                    pictureLockView = new PictureLockView(null, packageName, this, true, null);
                    pictureLockView.setLaunchIntent(intent);
                    setContentView(pictureLockView);
                } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("4")) {
                    paintLockView = new PaintLockView(null, packageName, this, true, null);
                    paintLockView.setLaunchIntent(intent);
                    setContentView(paintLockView);
                }


            }
            closeReceiver = new CloseActivityReceiver();
            // Only senders holding the app broadcast permission can close this screen.
            registerReceiver(closeReceiver, new IntentFilter("closeactivity"), AppConfig.PERMISSION_APP_BROADCAST, null);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A failure to unregister is only printed.
        try {
            unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the stored intent is replaced. Lock views already built keep the earlier intent,
        // and the package is not read again.
        this.intent = intent;


    }


    private class CloseActivityReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            finish();
        }
    }
}
