package com.app.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;
import com.app.database.DbColumns;
import com.app.database.LockDatabase;
import com.ixnotix.applock.NewInstallAppLockDialogActivity;

/**
 * Removes uninstalled apps from the lock list, refreshes themes, and offers to lock new apps.
 */
public class InstallOrUninstallPackageReceiver extends BroadcastReceiver {
	private String defaultName = "";
	String packageName;
	/**
	 * Handler() binds to the looper of the thread that builds this receiver, and delayed tasks run
	 * there.
	 */
	private Handler handler = new Handler();
	/**
	 * launchDialogTask reads context, packageName and appName later, so they are kept as fields.
	 */
	Context context;
	String appName;
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	@SuppressLint("UnsafeProtectedBroadcastReceiver")
	@Override
	public void onReceive(Context ctx, Intent intent) {
		context = ctx;
		if(AppUtils.isLockServiceEnabled(ctx)) {
			if(!AppUtils.getBooleanPref(context,PreferenceKeys.serviceDisableBySleepKey,false)) {

				packageName = "";
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
					// The data URI is package:<name>, and the scheme-specific part is the package
					// name.
					packageName = intent.getData().getEncodedSchemeSpecificPart();

					// A broadcast for this app's own package is ignored.
					if (!packageName.equals(ctx.getPackageName())) {


						if(AppUtils.isThemePackage(ctx,packageName)) {
							// When the removed theme is the saved one, the saved theme is reset to
							// empty.
							if (packageName.equals(AppUtils.getSavedThemePackage(ctx))) {
								AppUtils.savePreference(ctx, PreferenceKeys.themePackageNameKey, "");
							}
							context.sendBroadcast(new Intent("Refresh_Theme"), AppConfig.PERMISSION_APP_BROADCAST);
							AppConfig.sendInstallBroadcast(context);
						}
						else
						{

							// During an update the package is removed and then still installed, so
							// its lock row is kept.
							if (!isPackageInstalled(packageName, ctx)) {
								LockDatabase db = new LockDatabase(ctx);
								db.open();
								String selection = DbColumns.packageNameColumn + " == " + "'" + packageName + "'";
								db.delete("local_lock_app_list", selection);
								db.close();
								AppLockService.updateLockedList(packageName, true);
							}
						}

					}
				} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
					packageName = intent.getData().getEncodedSchemeSpecificPart();
					if(AppUtils.isLockNewAppsOn(ctx)) {
						appName = "";
						try {

							if (AppUtils.isThemePackage(ctx, packageName)) {
								context.sendBroadcast(new Intent("Refresh_Theme"), AppConfig.PERMISSION_APP_BROADCAST);
								AppConfig.sendInstallBroadcast(context);
							} else {
								ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(packageName, 0);
								appName = ctx.getPackageManager().getApplicationLabel(ai).toString();
								// isAlreadyOpenKey holds the label of the last app offered. The
								// case-blind match blocks a second dialog when the same app
								// arrives again.
								if (!AppUtils.getStringPref(context, PreferenceKeys.isAlreadyOpenKey, "").equalsIgnoreCase(appName)) {
									AppUtils.savePreference(ctx, PreferenceKeys.isAlreadyOpenKey, appName);
									if (!packageName.equals(ctx.getPackageName())) {
										LockDatabase db = new LockDatabase(ctx);
										db.open();
										String selection = DbColumns.packageNameColumn + " == " + "'" + packageName + "'";
										Cursor c = db.queryWithSelection("local_lock_app_list", selection);
										// The dialog shows only when the package has no row in the
										// lock list. A null cursor counts as no row.
										if (c == null || c.getCount() <= 0) {
											// The pending task is cleared first, so installs
											// within one second give one dialog, for the latest
											// package.
											handler.removeCallbacks(launchDialogTask);
									 		handler.postDelayed(launchDialogTask, 1000);
								  		}
										if (c != null) c.close();
										db.close();
									}
								}
							}
						} catch (
								PackageManager.NameNotFoundException e) {
							// If the package is gone before its label is read, no dialog is shown.
							e.printStackTrace();
						}
					}
				}
			}
		}

	}

	private Runnable launchDialogTask = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(context, NewInstallAppLockDialogActivity.class);
			// NEW_TASK is needed to start from a non-activity context, and CLEAR_TASK replaces any
			// dialog already in that task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("aname", appName);
			intent.putExtra("pname", packageName);
			context.startActivity(intent);
		}
	};
}
