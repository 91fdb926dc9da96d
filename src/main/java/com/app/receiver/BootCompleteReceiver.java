package com.app.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;

public class BootCompleteReceiver extends BroadcastReceiver {

	@SuppressLint("UnsafeProtectedBroadcastReceiver")
	@Override
	public void onReceive(Context context, Intent intent) {
		// The service is not started when locking is off or sleep mode has turned it off.
		if (AppUtils.isLockServiceEnabled(context)) {
			if (!AppUtils.getBooleanPref(context, PreferenceKeys.serviceDisableBySleepKey, false)) {
				if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
					context.startService(new Intent(context, AppLockService.class));
				}
			}
		}
	}

}
