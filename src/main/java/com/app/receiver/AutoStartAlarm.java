package com.app.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.PreferenceKeys;

public class AutoStartAlarm extends BroadcastReceiver {

	Alarm alarm = new Alarm();

	@SuppressLint("UnsafeProtectedBroadcastReceiver")
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

			alarm.cancelAlarm(context);
			alarm.scheduleAlarm(context);
			if (AppUtils.getStringPref(context, PreferenceKeys.sleepModeKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
				SleepModeAlarmService slepAlm = new SleepModeAlarmService();

				if (AppUtils.getBooleanPref(context, PreferenceKeys.serviceDisableBySleepKey, false)) {
					slepAlm.scheduleStartAlarm(context);
				} else {
					slepAlm.scheduleStopAlarm(context, false);
				}
			}

		}
	}
}
