package com.app.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.database.DbColumns;
import com.app.database.LockDatabase;
import com.ixnotix.applock.R;

/**
 * While admin is enabled, the settings admin screen is in the lock list, so removing admin goes
 * through the lock.
 */
public class DeviceAdmin extends DeviceAdminReceiver {

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// The system shows this text when the user asks to disable this admin.
		return context.getString(R.string.device_admin_disabled_warning);
	}

	@Override
	public void onDisabled(Context context, Intent intent) {

		LockDatabase db=new LockDatabase(context);
		db.open();
		// This removes the row from the stored list; updateLockedList then changes the in-memory
		// list to match.
		boolean deleted = db.delete("local_lock_app_list",
				DbColumns.packageNameColumn + " == 'com.android.settings.DeviceAdminAdd'");
		ErrorLogger.logError("Delete", "Delete "+deleted);
		db.close();

		AppLockService.updateLockedList("com.android.settings.DeviceAdminAdd", true);
		AppLockService.ensureSettingsLocked();

		// The non-removable option is set off, and a broadcast limited to this package and the app
		// permission tells the app's screens.
		AppUtils.savePreference(context,PreferenceKeys.nonRemovableAppLockKey,DefaultValues.stringZero);
		Intent nonIntent =  new Intent("non_remo_app_receiver");
		nonIntent.putExtra("OnOrOff",DefaultValues.stringZero);
		nonIntent.setPackage(context.getPackageName());
		context.sendBroadcast(nonIntent, AppConfig.PERMISSION_APP_BROADCAST);

	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		LockDatabase db=new LockDatabase(context);
		db.open();
		ContentValues values = new ContentValues();
		// This is stored in the package column so the lock service treats this settings entry like
		// a locked app.
		values.put(DbColumns.packageNameColumn, "com.android.settings.DeviceAdminAdd");//settings package name
		long count;
		count = db.insert("local_lock_app_list", values);
		ErrorLogger.logError("insert", "insert "+count);
		db.close();
		AppLockService.updateLockedList("com.android.settings.DeviceAdminAdd", false);
		AppLockService.ensureSettingsLocked();

		// Same as onDisabled, with the value one.
		AppUtils.savePreference(context,PreferenceKeys.nonRemovableAppLockKey,DefaultValues.stringOne);
		Intent nonIntent =  new Intent("non_remo_app_receiver");
		nonIntent.putExtra("OnOrOff",DefaultValues.stringOne);
		nonIntent.setPackage(context.getPackageName());
		context.sendBroadcast(nonIntent, AppConfig.PERMISSION_APP_BROADCAST);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

}
