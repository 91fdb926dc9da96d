package com.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;

// registered by AppUtils.registerScreenReceiver while the lock service runs
public class ScreenOnOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			ErrorLogger.logError("ScreenOnOffReceiver", "screen off");
			if (AppUtils.getStringPref(context, PreferenceKeys.relockAppAfterScreenKey, DefaultValues.stringOne)
					.equals(DefaultValues.stringOne)) {
				// the app in front locks again when the screen comes back on
				AppLockService.clearTempUnlocks();
				AppUtils.savePreference(context, PreferenceKeys.lockKey, DefaultValues.stringFalse);
				AppUtils.savePreference(context, PreferenceKeys.adminLockKey, DefaultValues.stringFalse);
				AppUtils.savePreference(context, PreferenceKeys.lockPackageNameKey, "");
			}
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			ErrorLogger.logError("ScreenOnOffReceiver", "screen on");
			if (AppUtils.isLockServiceEnabled(context)
					&& !AppUtils.getBooleanPref(context, PreferenceKeys.serviceDisableBySleepKey, false)) {
				AppLockService.startForegroundPoll();
			}
		}
	}

}
