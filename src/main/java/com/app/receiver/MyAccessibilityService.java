package com.app.receiver;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;

/**
 * Sends foreground window changes to the lock service and records whether this accessibility
 * service is connected.
 */
public class MyAccessibilityService extends AccessibilityService {


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // Only window-state changes count. Class names with "statusbar" or "FrameLayout" return
        // early and never reach handlePackageLaunch.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence className = event.getClassName();
            if (className != null) {
                int index = TextUtils.indexOf(className, "statusbar");
                if (index >= 0) {
                    return;
                }
                int index2 = TextUtils.indexOf(className, "FrameLayout");
                if (index2 >= 0) {
                    return;
                }
            }

            // Any exception here, such as a null package name, is caught, so one bad event does
            // not end the service.
            try {
                if (AppUtils.isLockServiceEnabled(getApplicationContext())) {
                    if(!AppUtils.getBooleanPref(getApplicationContext(),PreferenceKeys.serviceDisableBySleepKey,false)) {

                        // A null class name is passed as an empty string.
                        String cName = className != null ? className.toString() : "";
                        AppLockService.handlePackageLaunch(event.getPackageName().toString(), cName);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onInterrupt() {
    }

    @SuppressLint("NewApi")
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        // batteryOptimizeKey true means this service is connected, and StepWindowService picks its
        // OFF or ON text from it.
        AppUtils.savePreference(getApplicationContext(),PreferenceKeys.batteryOptimizeKey,true);
        sendBroadcast(new Intent("batteryoptimize"), AppConfig.PERMISSION_APP_BROADCAST);
        ErrorLogger.logError("onServiceConnected","onServiceConnected");
        AppLockService.startForegroundPoll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ErrorLogger.logError("onServiceConnected onDestroy","onServiceConnected onDestroy");
        AppUtils.savePreference(getApplicationContext(),PreferenceKeys.batteryOptimizeKey,false);
        sendBroadcast(new Intent("batteryoptimize"), AppConfig.PERMISSION_APP_BROADCAST);
        // The preference is updated before the poll restarts, both here and in onServiceConnected.
        AppLockService.startForegroundPoll();
    }
}
