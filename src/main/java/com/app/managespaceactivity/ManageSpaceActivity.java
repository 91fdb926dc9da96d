package com.app.managespaceactivity;

import android.app.Activity;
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
 * Settings → app → "Manage space" opens this screen (android:manageSpaceActivity): the app's lock must be solved
 * before ClearDataActivity offers to delete the app data.
 */
public class ManageSpaceActivity extends Activity {
    private CloseActivityReceiver closeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String packageName = getPackageName();
        String lockType = AppUtils.getStringPref(this, PreferenceKeys.lockTypeKey, "1");

        if (lockType.equals("1")) {
            String themePackage = AppUtils.getSavedThemePackage(getApplicationContext());
            if (!themePackage.equals("") && AppUtils.isPackageInstalled(getApplicationContext(), themePackage)) {
                ThemePatternLockView themedPatternLockView = new ThemePatternLockView(null, packageName, themePackage, this, false, this);
                themedPatternLockView.setIntent(intent);
                setContentView(themedPatternLockView);
            } else {
                DefaultPatternLockView patternLockView = new DefaultPatternLockView(null, packageName, this, false, this);
                patternLockView.setLaunchIntent(intent);
                setContentView(patternLockView);
            }
        } else if (lockType.equals("0")) {
            PinLockView pinLockView = new PinLockView(null, packageName, this, false, this);
            pinLockView.setIntent(intent);
            setContentView(pinLockView);
        } else if (lockType.equals("2")) {
            PasswordLockView passwordLockView = new PasswordLockView(null, packageName, this, false, this);
            passwordLockView.setLaunchIntent(intent);
            setContentView(passwordLockView);
        } else if (lockType.equals("3")) {
            PictureLockView pictureLockView = new PictureLockView(null, packageName, this, false, this);
            pictureLockView.setLaunchIntent(intent);
            setContentView(pictureLockView);
        } else if (lockType.equals("4")) {
            PaintLockView paintLockView = new PaintLockView(null, packageName, this, false, this);
            paintLockView.setLaunchIntent(intent);
            setContentView(paintLockView);
        }

        // the forgot flow closes this screen before opening the create screen
        closeReceiver = new CloseActivityReceiver();
        registerReceiver(closeReceiver, new IntentFilter("closeactivity"), AppConfig.PERMISSION_APP_BROADCAST, null);
    }

    /**
     * Called by the lock views once the lock was solved and ClearDataActivity was started.
     */
    public void finishScreen() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class CloseActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
