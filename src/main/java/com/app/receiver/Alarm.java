package com.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;

/**
 * Re-checks every ten minutes that the lock service is running, and starts it when locking is on
 * and sleep mode has not stopped it.
 */
public class Alarm extends BroadcastReceiver {
	public void scheduleAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, Alarm.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		// 10 * 60 * 1000 = 600000 ms, so ten minutes.
		int interval_in_milisec = 10*60*1000;
		// The first trigger is now, so one check runs at once, and RTC_WAKEUP wakes the device for
		// each repeat.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval_in_milisec, pendingIntent);
	}

	/**
	 * The intent and request code 0 match scheduleAlarm, so this PendingIntent matches and cancels
	 * the repeating alarm.
	 */
	public void cancelAlarm(Context context) {
		Intent intent = new Intent(context, Alarm.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running until release below.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"");
		wakeLock.acquire();

		if(AppUtils.isLockServiceEnabled(context)) {
			if(!AppUtils.getBooleanPref(context,PreferenceKeys.serviceDisableBySleepKey,false)) {
				if (!AppUtils.isServiceRunning(context,AppLockService.class)) {
					Intent myIntent = new Intent(context, AppLockService.class);
					context.startService(myIntent);
					ErrorLogger.logError("Alarm", "start service");
				}
			}
		}
		wakeLock.release();
	}

}
