/*
 * Application subclass that keeps a static reference to itself and a lazily created Google
 * Analytics tracker. The event, screen-view and crash-report senders each build the tracker
 * through initTracker the first time it is needed. Exceptions thrown while building or sending a
 * hit are logged, not passed to the caller. onCreate initialises Firebase and installs
 * CrashHandler for uncaught exceptions. clearAppData removes everything in the app's data
 * directory except "lib".
 */
package com.ixnotix.applock;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.app.common.AppUtils;
import com.app.common.CrashHandler;
import com.app.common.ErrorLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * Application that is used to access application wide Global Variables
 */

public class MyApplication extends Application {

    /**
     * This stays null until onCreate runs, so getInstance returns null before then.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    public GoogleAnalytics analytics;
    public Tracker tracker;

    /**
     * Works depth first: every child is deleted before its directory, because only an empty
     * directory can be deleted. The first failing child stops the walk and returns false, which
     * leaves the remaining entries in place.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {

            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        } else {
            return fileOrDirectory.delete();
        }
    }

    /**
     * Tests whether the Play services package exists by asking for its package info.
     * NameNotFoundException means it is not installed.
     */
    private boolean isPlayServicesInstalled() {
        boolean app_installed = false;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.google.android.gms", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        ErrorLogger.logError("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Sends one event. The action records whether Play services is present, and the label holds
     * the device manufacturer and model plus any saved "screen_information".
     */
    public void sendCrashReport(String category) {
        try {
            if (tracker == null) {
                initTracker();
            }

            String screenInformation = Build.MANUFACTURER + ": " + Build.MODEL;
            try {
                // If reading the preference fails, the label keeps the simpler form set just
                // above, which uses ": " as the separator.
                screenInformation = Build.MANUFACTURER + ":" + Build.MODEL + AppUtils.getStringPref(getApplicationContext(), "screen_information", "");
            } catch (Exception e) {
                ErrorLogger.printException(e);
            }

            String is_play_service_installed = "Google Play Service Not Available";
            if (isPlayServicesInstalled()) {
                is_play_service_installed = "Google Play Service Available";
            }


            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction("play_service::" + is_play_service_installed)
                    .setLabel(screenInformation).build());
        } catch (Exception e) {
            ErrorLogger.printException(e);
        }
    }

    /**
     * If initTracker could not create a tracker, the send below throws and the same catch logs it.
     */
    public void sendEvent(String category, String action, String value) {
        try {
            if (tracker == null) {
                initTracker();
            }


            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(value).build());
        } catch (Exception e) {
            ErrorLogger.printException(e);
        }
    }

    /**
     * The cache directory's parent is the app's data directory. Every entry in it except "lib" is
     * deleted recursively.
     */
    public void clearAppData() {
        File cacheDirectory = getCacheDir();
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteRecursive(new File(applicationDirectory, fileName));
                    Log.e("TAG", "File /data/data/APP_PACKAGE/" + fileName + " DELETED ");
                }
            }
        }
    }

    /**
     * The screen name stays set on the tracker, so later hits from this tracker carry it as well.
     */
    public void sendScreenView(String screenName) {
        try {
            if (tracker == null) {
                initTracker();
            }
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            ErrorLogger.printException(e);
        }
    }

    /**
     * Hits are dispatched locally every 1800 s (30 minutes), and the session timeout is also 30 ×
     * 60 = 1800 s. A sample rate of 100 sends every hit, and client IPs are anonymised.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void initTracker() {
        try {
            analytics = GoogleAnalytics.getInstance(getApplicationContext());
            analytics.setLocalDispatchPeriod(1800);
            tracker = analytics.newTracker(getApplicationContext().getString(R.string.ga_trackingId));
            tracker.setAppVersion(AppUtils.getAppVersionName(getApplicationContext()));
            tracker.setAppName(getApplicationContext().getString(R.string.app_name));
            tracker.setClientId(AppUtils.getDeviceId(getApplicationContext()));
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
            tracker.setSessionTimeout(30 * 60L);
            tracker.setSampleRate(100.0);
            tracker.setAnonymizeIp(true);
        } catch (Exception e) {
            ErrorLogger.printException(e);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(getApplicationContext());
        ErrorLogger.logError("getInstance", "onCreate");
        // The static instance is set only after Firebase is initialised.
        instance = this;
        try {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
