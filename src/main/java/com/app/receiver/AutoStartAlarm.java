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

		// On boot the watchdog is cancelled and set again, and the sleep alarm for the current
		// sleep state is restored.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

			alarm.cancelAlarm(context);
			alarm.scheduleAlarm(context);
			if (AppUtils.getStringPref(context, PreferenceKeys.sleepModeKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
				SleepModeAlarmService sleepModeAlarm = new SleepModeAlarmService();

				// While sleep has the service off, the next event is the start alarm; otherwise it
				// is the stop alarm.
				if (AppUtils.getBooleanPref(context, PreferenceKeys.serviceDisableBySleepKey, false)) {
					sleepModeAlarm.scheduleStartAlarm(context);
				} else {
					sleepModeAlarm.scheduleStopAlarm(context, false);
				}
			}

		}
	}
}
