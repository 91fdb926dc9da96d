/*
 * Shows the launchable installed apps with their lock state and lets the user lock or unlock them
 * one at a time or all at once, plus buttons into the photo and video vaults. Locked packages are
 * kept in the local_lock_app_list table, and the in-memory list in AppLockService is updated
 * alongside it. AppLoadTask rebuilds the list in the background from the package manager and the
 * table. The isLoadingApps, isLockingAll and allLocked flags are shared by the click listeners and
 * both tasks. A profile broadcast can replace the whole locked set and trigger a reload.
 */
package com.app.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.adapter.AppListAdapter;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PermissionHelper;
import com.app.common.PreferenceKeys;
import com.app.database.DbColumns;
import com.app.database.LockDatabase;
import com.app.dialog.DialogHelper;
import com.app.model.AppEntry;
import com.app.photovault.PhotoVaultActivity;
import com.app.receiver.AppLockService;
import com.app.videovault.VideoVaultActivity;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.ixnotix.applock.DashboardActivity;
import com.ixnotix.applock.R;
import com.ixnotix.applock.UsageAccessActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PrivacyFragment extends Fragment {

	private ListView appListView;
	/**
	 * Starts true so the select-all button does nothing until the first AppLoadTask finishes.
	 */
	private boolean isLoadingApps = true;
	private AppListAdapter appAdapter;
	private ProgressWheel progressWheel;
	/**
	 * True when every listed app is locked; it decides whether select-all locks or unlocks, and
	 * which icon is shown.
	 */
	private boolean allLocked = false;
	private ImageView selectAllButton;
	/**
	 * Set while a LockAllTask runs, so a second tap cannot start another one at the same time.
	 */
	private boolean isLockingAll = false;

	private TextView loadingText;
	private DialogHelper permissionDialog;
	private LinearLayout photoVaultButton;
	private LinearLayout videoVaultButton;
	private ProfileUpdateReceiver profileReceiver;


	View.OnClickListener selectAllClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Lock changes go ahead only when the lock service is on and not paused by the sleep
			// preference; otherwise the enable-app-lock dialog is shown instead.
			if (AppUtils.isLockServiceEnabled(getActivity())
					&& !AppUtils.getBooleanPref(getActivity(),
					PreferenceKeys.serviceDisableBySleepKey, false)) {
				// On Lollipop and later, usage access must be granted first; without it the user
				// is sent to UsageAccessActivity and nothing changes.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (!AppUtils.isUsageAccessGranted(getActivity())) {
						Intent intent = new Intent(getActivity(), UsageAccessActivity.class);
						startActivity(intent);
					} else {
						// Clears any active profile before the bulk change, because the locked set
						// will no longer match that profile.
						clearPendingLock();

						if (!isLoadingApps && !isLockingAll) {
							new LockAllTask().execute();
						}
					}


				} else {
					clearPendingLock();

					if (!isLoadingApps && !isLockingAll) {
						new LockAllTask().execute();
					}
				}
			} else {
				permissionDialog.showEnableAppLockDialog(getActivity(),
						dashboardListener);

			}
		}

	};

	/**
	 * Called back from the enable-app-lock dialog
	 */
	private DashboardActivity.ServiceCallback dashboardListener = new DashboardActivity.ServiceCallback() {

		// Despite its name, this is the path that actually starts app lock on the hosting
		// DashboardActivity.
		@Override
		public void onRejected() {
			if (getActivity() instanceof DashboardActivity) {
				((DashboardActivity) getActivity()).startAppLock();
			}
		}

		@Override
		public void onAccepted() {
		}
	};

	AdapterView.OnItemClickListener appItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

			if (AppUtils.isLockServiceEnabled(getActivity())
					&& !AppUtils.getBooleanPref(getActivity(),
					PreferenceKeys.serviceDisableBySleepKey, false)) {


				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (!AppUtils.isUsageAccessGranted(getActivity())) {
						Intent intent = new Intent(getActivity(), UsageAccessActivity.class);
						startActivity(intent);
					} else {
						// The adapter's selected flag is flipped first, because toggleAppLock
						// reads that new value to decide between inserting and deleting.
						appAdapter.toggleApp(position);
						toggleAppLock(position);

					}

				} else {
					appAdapter.toggleApp(position);
					toggleAppLock(position);
				}


			} else {
				permissionDialog.showEnableAppLockDialog(getActivity(), dashboardListener);
			}
		}
	};

	private PermissionHelper vaultAccess = new PermissionHelper();
	private boolean openPhotoVault = false;

	View.OnClickListener videoVaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openPhotoVault = false;
			if (vaultAccess.hasStoragePermissions(getActivity())) {
				Intent intent = new Intent(getActivity(), VideoVaultActivity.class);
				startActivity(intent);
			} else {
				vaultAccess.requestStoragePermissions(getActivity());
			}


		}
	};


	View.OnClickListener photoVaultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openPhotoVault = true;

			if (vaultAccess.hasStoragePermissions(getActivity())) {
				Intent intent = new Intent(getActivity(), PhotoVaultActivity.class);
				startActivity(intent);
			} else {
				vaultAccess.requestStoragePermissions(getActivity());
			}
		}
	};


	/**
	 * Keeps only packages that have a launch intent. A package whose lookup throws is logged and
	 * left out, so one bad entry does not stop the scan.
	 */
	private List<ApplicationInfo> filterLaunchableApps(
			List<ApplicationInfo> installedApps) {

		List<ApplicationInfo> launchableApps = new ArrayList<ApplicationInfo>();

		for (ApplicationInfo info : installedApps) {

			try {
				if (getActivity().getPackageManager()
						.getLaunchIntentForPackage(info.packageName) != null) {
					launchableApps.add(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


		}

		return launchableApps;
	}

	/**
	 * Persists the lock state of one list row. A selected row is inserted into the table and an
	 * unselected row is deleted, and each change is mirrored into AppLockService. The dialer and
	 * contacts packages are handled as pairs, so touching either member changes both.
	 */
	private void toggleAppLock(int position) {


		LockDatabase db = new LockDatabase(getActivity());

		clearPendingLock();

		db.open();

		// On this branch the row is now selected, so its package or packages are added to the
		// table.
		if (appAdapter.getAppList().get(position).selected) {
			ContentValues cv = new ContentValues();

			if (appAdapter.getAppList().get(position).packageName
					.equalsIgnoreCase("com.android.dialer") ||
					appAdapter.getAppList().get(position).packageName
							.equalsIgnoreCase("com.android.contacts") ||
					appAdapter.getAppList().get(position).packageName
							.equalsIgnoreCase("com.google.android.contacts") ||
					appAdapter.getAppList().get(position).packageName
							.equalsIgnoreCase("com.google.android.dialer")) {

				// Picks which pair to write. For example, com.android.contacts gives
				// com.android.dialer plus com.android.contacts, while either package of the other
				// pair gives that other pair.
				String packageA = "";
				String packageB = "";
				if (appAdapter.getAppList().get(position).packageName
						.equalsIgnoreCase("com.android.dialer") ||
						appAdapter.getAppList().get(position).packageName
								.equalsIgnoreCase("com.android.contacts")) {
					packageA = "com.android.dialer";
					packageB = "com.android.contacts";
				} else {
					packageA = "com.google.android.dialer";
					packageB = "com.google.android.contacts";
				}

				String packageName = packageA;
				cv.put(DbColumns.packageNameColumn, "" + packageName);
				long insertID =
						db.insert("local_lock_app_list", cv);


				// The second argument is false when a package is added and true when it is
				// removed, matching the delete branch below.
				AppLockService.updateLockedList(packageName, false);

				ErrorLogger.logError("insert", "insert " + insertID + " " +
						packageName);


				ContentValues cv2 = new ContentValues();
				cv2.put(DbColumns.packageNameColumn, packageB);
				long insertID2 =
						db.insert("local_lock_app_list",
								cv2);


				AppLockService.updateLockedList(packageB, false);

				ErrorLogger.logError("insert", "insert " + insertID2 + " " +
						packageB);

			} else {
				String packageName = appAdapter.getAppList().get(position).packageName;
				// On KitKat and later, the downloads UI entry is stored as
				// com.android.documentsui; loadLockedPackages maps it back so the row still
				// matches.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (packageName.equalsIgnoreCase("com.android.providers.downloads.ui")) {
						packageName = "com.android.documentsui";
					}
				}
				cv.put(DbColumns.packageNameColumn, "" + packageName);
				long insertID = db.insert("local_lock_app_list", cv);
				AppLockService.updateLockedList(packageName, false);
				ErrorLogger.logError("insert", "insert " + insertID);

			}

		} else {
			if (appAdapter.getAppList().get(position).packageName
					.equalsIgnoreCase("com.android.dialer") ||
					appAdapter.getAppList().get(position).packageName
							.equalsIgnoreCase("com.android.contacts") ||
					appAdapter.getAppList().get(position).packageName
							.equalsIgnoreCase("com.google.android.contacts") ||
					appAdapter.getAppList().get(position).packageName
							.equalsIgnoreCase("com.google.android.dialer")) {

				String packageA = "";
				String packageB = "";
				if (appAdapter.getAppList().get(position).packageName
						.equalsIgnoreCase("com.android.dialer") ||
						appAdapter.getAppList().get(position).packageName
								.equalsIgnoreCase("com.android.contacts")) {
					packageA = "com.android.dialer";
					packageB = "com.android.contacts";
				} else {
					packageA = "com.google.android.dialer";
					packageB = "com.google.android.contacts";
				}


				String packageName = packageA;
				boolean delete =
						db.delete("local_lock_app_list",
								DbColumns.packageNameColumn + " == " + "'" + packageName + "'");
				AppLockService.updateLockedList(packageName, true);

				ErrorLogger.logError("Delete", "Delete " + delete + " " +
						packageName);



				String packageName2 = packageB;
				delete =
						db.delete("local_lock_app_list",
								DbColumns.packageNameColumn + " == " +
										"'" + packageName2 + "'");
				AppLockService.updateLockedList(packageName2, true);

				ErrorLogger.logError("Delete", "Delete " + delete + " " +
						packageName2);

			} else {
				String packageName = appAdapter.getAppList().get(position).packageName;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (packageName.equalsIgnoreCase("com.android.providers.downloads.ui")) {
						packageName = "com.android.documentsui";
					}
				}
				boolean delete =
						db.delete("local_lock_app_list",
								DbColumns.packageNameColumn +
										" == " + "'" +
										packageName + "'");
				AppLockService.updateLockedList(packageName, true);
				ErrorLogger.logError("Delete", "Delete " + delete);
			}

		}

		db.close();

		// Once the table is closed, this keeps the settings lock in force, then allLocked and the
		// select-all icon are recomputed from the adapter.
		AppLockService.ensureSettingsLocked();

		updateAllLockedState();
		updateSelectAllIcon();

	}

	/**
	 * Binds the views and listeners, registers the profile receiver, and starts the first
	 * AppLoadTask. It runs once per created view.
	 */
	private void initViews(View view) {
		permissionDialog = new DialogHelper();

		selectAllButton = (ImageView) view.findViewById(R.id.imgselectall);
		selectAllButton.setOnClickListener(selectAllClickListener);

		loadingText = (TextView) view.findViewById(R.id.txtloading);
		photoVaultButton = (LinearLayout) view.findViewById(R.id.lnrphotovault);
		photoVaultButton.setOnClickListener(photoVaultClickListener);

		videoVaultButton = (LinearLayout) view.findViewById(R.id.lnrvideovalult);
		videoVaultButton.setOnClickListener(videoVaultClickListener);


		/**
		 * List for installed apps
		 */
		appListView = (ListView) view.findViewById(R.id.lstapp);
		appListView.setOnItemClickListener(appItemClickListener);
		appAdapter = new AppListAdapter(getActivity()
		);
		appListView.setAdapter(appAdapter);
		appAdapter.setApps(appAdapter.getAppList());

		progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
		progressWheel.setSpinSpeed(0.5f);
		progressWheel.setProgress(1.0f);
		progressWheel.setBarColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
		profileReceiver = new ProfileUpdateReceiver();
		// The receiver is registered with the app's broadcast permission, so only senders holding
		// that permission reach it; onDestroyView unregisters it.
		getActivity().registerReceiver(profileReceiver, new IntentFilter("updateProfile"), AppConfig.PERMISSION_APP_BROADCAST, null);

		refreshView();
		new AppLoadTask().execute();


	}


	/**
	 * Replaces the whole locked set with a comma-separated package list from a profile. The table
	 * is cleared first, and then each package is inserted with the same pair expansion and
	 * downloads mapping as toggleAppLock. For example, "com.android.contacts,x.y" becomes three
	 * rows: com.android.dialer, com.android.contacts and x.y.
	 */
	private void applyLockedPackages(String packageList) {
		LockDatabase db = new LockDatabase(getActivity());
		db.open();
		db.clearTable("local_lock_app_list");
		String[] packageArray = packageList.split(",");


		for (String packageName : packageArray) {
			ContentValues cv = new ContentValues();
			if (packageName
					.equalsIgnoreCase("com.android.dialer") ||
					packageName
							.equalsIgnoreCase("com.android.contacts") ||
					packageName
							.equalsIgnoreCase("com.google.android.contacts") ||
					packageName
							.equalsIgnoreCase("com.google.android.dialer")) {

				String packageA = "";
				String packageB = "";
				if (packageName
						.equalsIgnoreCase("com.android.dialer") ||
						packageName
								.equalsIgnoreCase("com.android.contacts")) {
					packageA = "com.android.dialer";
					packageB = "com.android.contacts";
				} else {
					packageA = "com.google.android.dialer";
					packageB = "com.google.android.contacts";
				}

				String packageName1 = packageA;
				cv.put(DbColumns.packageNameColumn, "" + packageName1);
				long insertID =
						db.insert("local_lock_app_list", cv);


				ErrorLogger.logError("insert", "insert " + insertID + " " +
						packageName1);


				ContentValues cv2 = new ContentValues();
				cv2.put(DbColumns.packageNameColumn, packageB);
				long insertID2 =
						db.insert("local_lock_app_list",
								cv2);


				ErrorLogger.logError("insert", "insert " + insertID2 + " " +
						packageB);

			} else {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (packageName.equalsIgnoreCase("com.android.providers.downloads.ui")) {
						packageName = "com.android.documentsui";
					}
				}
				cv.put(DbColumns.packageNameColumn, "" + packageName);
				long insertID =
						db.insert("local_lock_app_list", cv);
				ErrorLogger.logError("insert", "insert " + insertID);

			}
		}

		db.close();
		// AppLockService's list is not updated directly here; listeners of updatePackageList are
		// told instead, and the list is then reloaded from the table.
		getActivity().sendBroadcast(new Intent("updatePackageList"), AppConfig.PERMISSION_APP_BROADCAST);
		new AppLoadTask().execute();
	}

	private void setLoadingState(boolean loading) {
		if (loading) {
			loadingText.setVisibility(View.VISIBLE);
			selectAllButton.setVisibility(View.INVISIBLE);
		} else {
			loadingText.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The icon shows the action a tap would take: the "off" group icon when everything is already
	 * locked, and the "on" icon otherwise.
	 */
	private void updateSelectAllIcon() {
		if (selectAllButton != null) {
			if (allLocked) {
				selectAllButton.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "ic_lockgroup_off"));
			} else {
				selectAllButton.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "ic_lockgroup_on"));
			}
		}
	}

	/**
	 * Locks every listed app, or unlocks all of them when all are already locked
	 */
	private void saveLockStates() {
		// The in-memory list and the table are both emptied first. When allLocked is true nothing
		// is added back, which unlocks every app.
		AppLockService.lockedPackages.clear();
		LockDatabase db = new LockDatabase(getActivity());
		db.open();
		/**
		 * Delete the existing table contents
		 */
		db.clearTable("local_lock_app_list");
		// allLocked still holds the value from before this run, because onPostExecute flips it
		// only after this method returns.
		if (!allLocked) {
			for (int i = 0; i < appAdapter.getAppList().size(); i++) {
				String packageName = appAdapter.getAppList().get(i).packageName;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (packageName.equalsIgnoreCase("com.android.providers.downloads.ui")) {
						packageName = "com.android.documentsui";
					}
				}
				ContentValues cv = new ContentValues();
				cv.put(DbColumns.packageNameColumn, "" + packageName);
				db.insert("local_lock_app_list", cv);
				AppLockService.lockedPackages.add(packageName);
			}

		}

		db.close();


		AppLockService.ensureSettingsLocked();

		// Reset here in the background, before onPostExecute runs, which lets the next select-all
		// tap start a new task.
		isLockingAll = false;
	}

	private void clearPendingLock() {
		// Stores an empty active-profile key and lets the dashboard refresh its profile UI.
		AppUtils.savePreference(getActivity(), PreferenceKeys.whichProfileActivateKey, "");
		if (getActivity() instanceof DashboardActivity) {
			((DashboardActivity) getActivity()).refreshCreateProfileState();
		}
	}

	/**
	 * Builds the list the adapter shows: this app and, on Lollipop and later, com.android.settings
	 * are removed, and rows found in the lock table are marked selected. Locked apps come first,
	 * then unlocked ones, each group sorted by label ignoring case.
	 */
	private ArrayList<AppEntry> loadAppsWithLockState() {
		ArrayList<AppEntry> apps = loadInstalledApps();
		ArrayList<String> lockedAppPackages = loadLockedPackages();

		for (int i = 0; i < apps.size(); i++) {
			if (apps.get(i).packageName.equals(getActivity().getPackageName())) {
				apps.remove(i);
				// Steps the index back because remove shifts the next entry into slot i, which
				// must still be checked.
				i--;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (apps.get(i).packageName.equals("com.android.settings")) {
					apps.remove(i);
					i--;
				}
			}
		}


		if (lockedAppPackages.size() > 0) {
			for (int i = 0; i < apps.size(); i++) {
				for (int j = 0; j < lockedAppPackages.size(); j++) {
					if (apps.get(i).packageName.equals(lockedAppPackages.get(j))) {
						apps.get(i).selected = true;
					}
				}
			}
		}
		ArrayList<AppEntry> orderList = new ArrayList<AppEntry>();
		ArrayList<AppEntry> selectedList = new ArrayList<AppEntry>();
		ArrayList<AppEntry> unselectedList = new ArrayList<AppEntry>();

		for (int i = 0; i < apps.size(); i++) {
			if (apps.get(i).selected) {
				// Insertion order here does not matter, since both lists are sorted by label just
				// below.
				selectedList.add(0, apps.get(i));
			} else {
				unselectedList.add(apps.get(i));
			}
		}
		Collections.sort(selectedList, new Comparator<AppEntry>() {
			@Override
			public int compare(AppEntry o1, AppEntry o2) {
				return o1.label.compareToIgnoreCase(o2.label);
			}
		});
		Collections.sort(unselectedList, new Comparator<AppEntry>() {
			@Override
			public int compare(AppEntry o1, AppEntry o2) {
				return o1.label.compareToIgnoreCase(o2.label);
			}
		});
		orderList.addAll(unselectedList);
		orderList.addAll(0, selectedList);

		// Only ever sets true. An empty app list also counts as all locked, and
		// updateAllLockedState later corrects the value from the adapter.
		if (unselectedList.size() == 0) {
			allLocked = true;
		}

		return orderList;
	}


	/**
	 * Returns the locked app packages
	 */
	private ArrayList<String> loadLockedPackages() {

		ArrayList<String> apps = new ArrayList<String>();
		LockDatabase db = new LockDatabase(getActivity());
		db.open();
		Cursor cursor = db.query("local_lock_app_list");
		ErrorLogger.logError("cursor.getCount", "cursor.getCount " +
				cursor.getCount());
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String packageName = cursor.getString(cursor
							.getColumnIndex(DbColumns.packageNameColumn));
					// This mapping back happens on every API level, while the write side maps only
					// on KitKat and later.
					if (packageName.equalsIgnoreCase("com.android.documentsui")) {
						packageName = "com.android.providers.downloads.ui";
					}
					apps.add(packageName);
				}
			}
		}

		cursor.close();
		db.close();
		return apps;
	}

	/**
	 * Turns the launchable installed apps into AppEntry rows with label, package name and icon,
	 * and skips theme packages. If an exception is thrown partway, the rows built so far are still
	 * returned.
	 */
	private ArrayList<AppEntry> loadInstalledApps() {
		ArrayList<AppEntry> installedApps = null;
		try {
			installedApps = new ArrayList<AppEntry>();
			List<ApplicationInfo> applications =
					getActivity().getPackageManager()
							.getInstalledApplications(PackageManager.GET_META_DATA);
			applications = filterLaunchableApps(applications);
			for (int i = 0; i < applications.size(); i++) {
				if (getActivity() != null) {
					ApplicationInfo info = applications.get(i);
					AppEntry appEntry = new AppEntry();
					appEntry.label =
							info.loadLabel(getActivity().getPackageManager())
									.toString();
					appEntry.packageName = info.packageName;
					appEntry.icon =
							info.loadIcon(getActivity().getPackageManager());
					if (!AppUtils.isThemePackage(getActivity(), info.packageName)) {
						installedApps.add(appEntry);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return installedApps;
	}

	/**
	 * Refreshes the select-all icon, and notifies the adapter only when it already holds rows.
	 */
	public void refreshView() {
		updateSelectAllIcon();
		if (appAdapter != null && appAdapter.getAppList().size() != 0)
			appAdapter.notifyDataSetChanged();


	}

	public boolean isLoading() {
		return isLoadingApps;
	}

	public void notifyAppListChanged() {
		appAdapter.notifyDataSetChanged();
	}

	/**
	 * Toggles the lock state of every listed app. onPreExecute shows progress and sets
	 * isLockingAll. doInBackground posts selectAll to the UI thread and then rewrites the table.
	 * onPostExecute flips allLocked and updates the icon.
	 */
	public class LockAllTask extends AsyncTask<String, Integer, String> {


		@Override
		protected String doInBackground(String... unused) {

			getActivity().runOnUiThread(new Runnable() {


				@Override
				public void run() {

					// If everything is locked, all rows are deselected; otherwise all rows are
					// selected, which matches what saveLockStates writes to the table.
					if (allLocked) {
						appAdapter.selectAll(false);
					} else {
						appAdapter.selectAll(true);
					}

				}
			});

			saveLockStates();

			return (null);
		}

		@Override
		protected void onPostExecute(String message) {
			super.onPostExecute(message);
			allLocked = !allLocked;
			updateSelectAllIcon();
			AppUtils.dismissProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppUtils.showProgressDialog(getActivity());
			isLockingAll = true;
		}


	}


	/**
	 * Sets allLocked to false at the first unselected row and to true only if every row is
	 * selected. An empty list leaves allLocked unchanged.
	 */
	public void updateAllLockedState() {
		for (int i = 0; i < appAdapter.getAppList().size(); i++) {
			if (!appAdapter.getAppList().get(i).selected) {
				allLocked = false;
				break;
			} else {
				allLocked = true;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Back from the storage permission request, this opens whichever vault was tapped last, as
		// recorded in openPhotoVault, but only if permission is now granted.
		if (requestCode == DefaultValues.permissionRequestCode) {
			if (vaultAccess.hasStoragePermissions(getActivity())) {
				if (openPhotoVault) {
					Intent intent = new Intent(getActivity(), PhotoVaultActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), VideoVaultActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Loads the app list off the UI thread. onPreExecute empties the adapter and shows the
	 * spinner, and onPostExecute installs the new list and clears the loading flags.
	 */
	private class AppLoadTask extends AsyncTask<String, Integer, String> {

		private ArrayList<AppEntry> apps = new ArrayList<AppEntry>();

		@Override
		protected String doInBackground(String... unused) {
			try {
				// If loading throws, apps keeps the empty list from onPreExecute, so the adapter
				// ends up empty rather than null.
				apps = loadAppsWithLockState();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (null);
		}

		@Override
		protected void onPostExecute(String message) {
			super.onPostExecute(message);
			if (apps != null) {
				appAdapter.setApps(apps);
			}
			progressWheel.setVisibility(View.GONE);
			isLoadingApps = false;

			// allLocked is recomputed from the adapter here, because loadAppsWithLockState can
			// only set it to true.
			updateAllLockedState();
			updateSelectAllIcon();
			setLoadingState(false);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			setLoadingState(true);
			isLoadingApps = true;
			apps.clear();
			appAdapter.setApps(apps);
			progressWheel.spin();

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_privacy, null);
		initViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// unregisterReceiver throws if the receiver is not registered; that case is caught and
		// logged.
		try {
			getActivity().unregisterReceiver(profileReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class ProfileUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts carrying the profilepkg extra replace the locked set; all others are
			// ignored.
			String profilePackageList = intent.getStringExtra("profilepkg");
			if (profilePackageList != null) {
				applyLockedPackages(profilePackageList);
			}
		}


	}
}
