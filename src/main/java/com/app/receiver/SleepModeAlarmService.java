package com.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.ixnotix.applock.LockActivity;
import com.ixnotix.applock.R;

import java.util.Calendar;

/**
 * Daily sleep alarms: "From" stops the lock service when sleep starts, and "To" starts it again
 * when sleep ends.
 */
public class SleepModeAlarmService extends BroadcastReceiver {

	public void scheduleStartAlarm(Context context) {
		try {
			Intent intent1 = new Intent(context, SleepModeAlarmService.class);
			intent1.putExtra("To", "To");
			// Both alarms use this component, request code 0 and no action, and extras do not
			// affect matching. So only one sleep alarm exists at a time; setting one replaces the
			// other, with FLAG_UPDATE_CURRENT setting the new extra.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

			// Get the AlarmManager service
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// Cancelling first means a repeated call still leaves one alarm.
			am.cancel(pendingIntent);

			Calendar calendar = Calendar.getInstance();
			Calendar calendar1 = Calendar.getInstance();


			String fromTime = AppUtils.getStringPref(context, PreferenceKeys.toSleepModeKey, "");
			// The AM/PM suffix is dropped and the hour goes into HOUR_OF_DAY unchanged, so the
			// stored hour must be 0-23.
			fromTime = fromTime.replace(" AM", "").replace(" PM", "");

			// An empty or non-numeric part throws NumberFormatException, which is caught, and no
			// alarm is set.
			String[] timeSegments = fromTime.split(":");
			int hours = Integer.parseInt(timeSegments[0]);
			int minutes =  Integer.parseInt(timeSegments[1]);


			ErrorLogger.logError("SleepModeAlarmService", "SetStartServiecAlarm Hours "+hours);
			ErrorLogger.logError("SleepModeAlarmService", "SetStartServiecAlarm Minutes " + minutes);

			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			// currentTime is today at the stored time, and alarmTime is the present moment.
			long currentTime = calendar.getTimeInMillis();
			long alarmTime = calendar1.getTimeInMillis();
			long difference = currentTime - alarmTime;
			ErrorLogger.logError("SleepModeAlarmService", "difference:" + difference);

			// Example: for 22:30, at 21:00 the first trigger is today 22:30, and at 23:00 it is
			// tomorrow 22:30. An exact match fires at once.
			if (currentTime >= alarmTime) {
				ErrorLogger.logError("SleepModeAlarmService", "staart TOday");
				am.setRepeating(AlarmManager.RTC_WAKEUP, currentTime, AlarmManager.INTERVAL_DAY, pendingIntent);
			} else {
				ErrorLogger.logError("SleepModeAlarmService", "staart One day");
				calendar.add(Calendar.DATE, 1);
				am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}


	public void scheduleStopAlarm(Context context, boolean applyNow) {
		try {
			Intent intent1 = new Intent(context, SleepModeAlarmService.class);
			intent1.putExtra("From", "From");

			PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

			// Get the AlarmManager service
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			am.cancel(pendingIntent1);

			Calendar calendar = Calendar.getInstance();
			Calendar calendar1 = Calendar.getInstance();

			String fromTime = AppUtils.getStringPref(context, PreferenceKeys.fromSleepModeKey, "");
			fromTime = fromTime.replace(" AM", "").replace(" PM", "");

			String[] timeSegments = fromTime.split(":");
			int hours = Integer.parseInt(timeSegments[0]);
			int minutes =  Integer.parseInt(timeSegments[1]);


			ErrorLogger.logError("SleepModeAlarmService", "SetStopServiecAlarm Hours "+hours);
			ErrorLogger.logError("SleepModeAlarmService", "SetStopServiecAlarm Minutes " + minutes);
			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			long currentTime = calendar.getTimeInMillis();
			long alarmTime = calendar1.getTimeInMillis();
			long difference = currentTime - alarmTime;
			ErrorLogger.logError("SleepModeAlarmService", "difference:" + difference);

			if (currentTime >= alarmTime) {
				ErrorLogger.logError("SleepModeAlarmService", "Stop Today");
				am.setRepeating(AlarmManager.RTC_WAKEUP, currentTime, AlarmManager.INTERVAL_DAY, pendingIntent1);
			} else {
				ErrorLogger.logError("SleepModeAlarmService", "Stop One day");
				calendar.add(Calendar.DATE, 1);
				am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent1);
			}

			// applyNow also decides from the clock whether the device is inside the sleep window
			// now and applies that state at once.
			if (applyNow) {
				Calendar calendar2 = Calendar.getInstance();
				Calendar calendar3 = Calendar.getInstance();

				String toTime = AppUtils.getStringPref(context, PreferenceKeys.toSleepModeKey, "");
				toTime = toTime.replace(" AM", "").replace(" PM", "");

				String[] startTimeSegments = toTime.split(":");
				int sHours = Integer.parseInt(startTimeSegments[0]);
				int sMinutes =  Integer.parseInt(startTimeSegments[1]);

				ErrorLogger.logError("SetStopServiecAlarm", "SetStartServiecAlarm Hours " + sHours);
				ErrorLogger.logError("SetStopServiecAlarm", "SetStartServiecAlarm Minutes " + sMinutes);

				calendar2.set(Calendar.HOUR_OF_DAY, sHours);
				calendar2.set(Calendar.MINUTE, sMinutes);
				calendar2.set(Calendar.SECOND, 0);
				calendar2.set(Calendar.MILLISECOND, 0);

				long currentStartTime = calendar2.getTimeInMillis();
				long alarmStartTime = calendar3.getTimeInMillis();

				long difference2 = (currentStartTime) - (alarmStartTime);
				ErrorLogger.logError("SetStopServiecAlarm", "difference:" + difference2);

				// currentTime is today's From time, currentStartTime today's To time, and
				// alarmStartTime now. This is true inside the window, also when it spans midnight.
				// Example: From 23:00, To 07:00: 02:00 is inside, 12:00 is not.
				if (currentStartTime >= alarmStartTime ? (currentTime <= alarmStartTime || currentTime > currentStartTime) : (currentTime <= alarmStartTime && currentTime > currentStartTime)) {

					ErrorLogger.logError("SetStopServiecAlarm", "staart TOday");
					// Inside the window with sleep mode on, the service stops, the flag is set and
					// the start alarm replaces the stop alarm.
					if (AppUtils.getStringPref(context, PreferenceKeys.sleepModeKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
						if(AppUtils.isLockServiceEnabled(context)) {
							AppLockService.cancelForegroundPoll();
							context.stopService(new Intent(context, AppLockService.class));

							Intent intent = new Intent(context, LockActivity.class);
							intent.putExtra("pkg", context.getPackageName());
							AppUtils.showNotification(context, context.getString(R.string.app_name), context.getString(R.string.sleep_deactivate), intent, 0);
							ErrorLogger.logError("SetStopServiecAlarm", "stopService");
						}
						else
						{
							ErrorLogger.logError("SetStopServiecAlarm", "stopService already");
						}

						AppUtils.savePreference(context,PreferenceKeys.serviceDisableBySleepKey, true);
						scheduleStartAlarm(context);
					} else {
						// With sleep mode off, the service simply follows the lock-enabled
						// setting.
						if(AppUtils.isLockServiceEnabled(context))
							context.startService(new Intent(context, AppLockService.class));
						else {

							context.stopService(new Intent(context, AppLockService.class));
						}
					}
				} else {
					// Outside the window, a service that sleep had stopped is restarted, and the
					// stop alarm is set again.
					ErrorLogger.logError("SetStopServiecAlarm", "staart One day");
					if (AppUtils.getStringPref(context, PreferenceKeys.sleepModeKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {

						if(AppUtils.isLockServiceEnabled(context)) {
							if(AppUtils.getBooleanPref(context,PreferenceKeys.serviceDisableBySleepKey,false)) {
								context.startService(new Intent(context, AppLockService.class));

								Intent intent = new Intent(context, LockActivity.class);
								intent.putExtra("pkg", context.getPackageName());
								AppUtils.showNotification(context, context.getString(R.string.app_name), context.getString(R.string.sleep_activate), intent, 1);
								ErrorLogger.logError("SetStopServiecAlarm", "startService");
								AppUtils.savePreference(context, PreferenceKeys.serviceDisableBySleepKey, false);
								// false only reschedules; the window is not checked again.
								scheduleStopAlarm(context, false);
							}
						}
					} else {
						if(AppUtils.isLockServiceEnabled(context))
							context.startService(new Intent(context, AppLockService.class));
						else {
							context.stopService(new Intent(context, AppLockService.class));
						}
					}
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		ErrorLogger.logError("SleepModeAlarmService", "SleepModeAlarmService FROM " + intent.hasExtra("From") + " TO " + intent.hasExtra("To"));
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock keeps the CPU awake while the service state and the next alarm are set.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wakeLock.acquire();

		if(AppUtils.isLockServiceEnabled(context)) {
			if (AppUtils.getStringPref(context, PreferenceKeys.sleepModeKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
				// The extra on the fired intent shows which alarm this is.
				if (intent.hasExtra("From")) {
					AppUtils.savePreference(context,PreferenceKeys.serviceDisableBySleepKey, true);
					AppLockService.cancelForegroundPoll();
					context.stopService(new Intent(context, AppLockService.class));
					Intent intent1 = new Intent(context, LockActivity.class);
					intent1.putExtra("pkg", context.getPackageName());
					AppUtils.showNotification(context, context.getString(R.string.app_name), context.getString(R.string.sleep_deactivate), intent1, 0);
					ErrorLogger.logError("SleepModeAlarmService", "stopService");
					scheduleStartAlarm(context);
				} else if (intent.hasExtra("To")) {
					// Only a service that sleep stopped is restarted, so one turned off some other
					// way stays off.
					if(AppUtils.getBooleanPref(context,PreferenceKeys.serviceDisableBySleepKey,false)) {
						context.startService(new Intent(context, AppLockService.class));
						Intent intent1 = new Intent(context, LockActivity.class);
						intent1.putExtra("pkg", context.getPackageName());
						AppUtils.showNotification(context, context.getString(R.string.app_name), context.getString(R.string.sleep_activate), intent1, 1);

						AppUtils.savePreference(context,PreferenceKeys.serviceDisableBySleepKey,false);
						ErrorLogger.logError("SleepModeAlarmService", "startService");
						scheduleStopAlarm(context, false);
					}
				} else {
					ErrorLogger.logError("SleepModeAlarmService", "IsLockServiceRunning true");
				}
			}
		} else
		{
			ErrorLogger.logError("SleepModeAlarmService", "IsLockServiceRunning false");
		}
		wakeLock.release();
	}

}
