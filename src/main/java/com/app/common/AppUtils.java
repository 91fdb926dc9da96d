/*
 * Static helpers for a lock app. They give typed access to SharedPreferences, all stored in one
 * private file named after the app's package, and keep ad-pacing counters in those preferences.
 * They also look up colours, drawables and dimensions in an installed theme package, falling back
 * to this app's own resources. Other helpers handle background images, vault photos and videos,
 * and database backups on external storage, and group media paths into albums. Many methods read
 * or write preference keys that other methods also use, so those keys are shared state. Static
 * fields hold the latest progress dialog and the two runtime receivers, so each show or register
 * call should be paired with its dismiss or unregister.
 */
package com.app.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.model.ImageList;
import com.app.model.ImageList.ImageItem;
import com.app.model.NamedRef;
import com.app.model.TextPair;
import com.app.model.ThemeBundle;
import com.app.model.ThemeMeta;
import com.app.model.ThemeSet;
import com.app.receiver.AppLockService;
import com.app.receiver.InstallOrUninstallPackageReceiver;
import com.app.receiver.ScreenOnOffReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ixnotix.applock.FingerPrintLockActivity;
import com.ixnotix.applock.MyApplication;
import com.ixnotix.applock.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TreeSet;

public class AppUtils {

    /**
     * Log tag used by the ad-pacing and crash-report logging below.
     */
    public static String TAG = "Utils";

    /**
     * Holds only the most recently shown dialog. A second showProgressDialog call replaces the
     * reference, and dismissProgressDialog can then reach only the newer dialog.
     */
    private static MaterialDialog progressDialog;
    /**
     * Read once when the class loads, from the system display metrics. dpToPxRounded uses this
     * cached value, while dpToPx and pxToDp read the metrics again on every call.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;
    private static final Canvas canvas = new Canvas();

    /**
     * Kept statically so unregisterReceivers can find the instance that registerPackageReceiver
     * registered. Each register call replaces this reference with a new receiver.
     */
    static InstallOrUninstallPackageReceiver installReceiver;
    /**
     * Set by registerScreenReceiver and unregistered by unregisterReceivers, in the same way as
     * the package receiver.
     */
    static ScreenOnOffReceiver screenReceiver;

    /**
     * Display some text on toast
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static String getRandomBackgroundSetting(Context context) {
        // Mode "0" picks a new photo on every call, "1" picks one at most once a day, and the
        // default "2" picks none. getRandomBackDrawable interprets these values.
        return getStringPref(context, PreferenceKeys.randomBackgroundKey, "2");
    }

    /**
     * Every preference getter and setter in this class opens the same MODE_PRIVATE file named
     * after the package, so keys written here are visible to all of them.
     */
    public static boolean getBooleanPref(Context context, String key, Boolean defaultValue) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. A
     * getIntPref call straight afterwards already sees the new value, which the ad counters rely
     * on.
     */
    public static void savePreference(Context context, String key, int value) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getInt(key, defaultValue);
    }

    public static void savePreference(Context context, String key, Boolean value) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void savePreference(Context context, String key, long value) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(key, value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getLongPref(Context context, String key, long defaultValue) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    /**
     * Compares each running service's class name with the fully qualified name of the given class.
     * It returns true on the first match and false when none matches.
     */
    public static boolean isServiceRunning(Context ctx, Class<?> service) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(runningService.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBatteryOptimizeOn(Context ctx) {
        return getBooleanPref(ctx, PreferenceKeys.batteryOptimizeKey, false);
    }

    public static boolean isAdProtectorDisabled(Context ctx) {
        // The default is true, so ad protection counts as disabled until the preference is
        // explicitly set to false.
        return getBooleanPref(ctx, PreferenceKeys.disableAdProtectorKey, true);
    }

    /**
     * Raises two separate counters by one each. progress_ad_counter counts calls since the last
     * full reset; ad_counter_progress counts calls since the last shown ad. canShowInterstitialAd
     * resets them at different times.
     */
    public static void incrementAdCounter(Context context) {
        int progressAdCounter = getIntPref(context, "progress_ad_counter", 0);
        savePreference(context, "progress_ad_counter", ++progressAdCounter);
        int adCounterProgress = getIntPref(context, "ad_counter_progress", 0);
        savePreference(context, "ad_counter_progress", ++adCounterProgress);
    }

    /**
     * Decides whether an interstitial may show, based on counters that incrementAdCounter
     * advances. The threshold interstitial_position defaults to 11, and progress_ad_count starts
     * at that threshold. Any exception is logged and treated as "do not show".
     */
    public static boolean canShowInterstitialAd(Context context) {
        try {
            boolean status = false;
            int progressAdCounter = getIntPref(context, "progress_ad_counter", 0);
            int interstitialPosition = getIntPref(context, "interstitial_position", 11);
            int adCounterProgress = getIntPref(context, "ad_counter_progress", 0);
            int progressAdCount = getIntPref(context, "progress_ad_count", interstitialPosition);
            ErrorLogger.logError(TAG, "canShowAd " + "#######################################");
            ErrorLogger.logError(TAG, "canShowAd " + "progress_ad_counter" + ":" + progressAdCounter);
            ErrorLogger.logError(TAG, "canShowAd " + "interstitial_position" + ":" + interstitialPosition);
            ErrorLogger.logError(TAG, "canShowAd " + "ad_counter_progress" + ":" + adCounterProgress);
            ErrorLogger.logError(TAG, "canShowAd " + "progress_ad_count" + ":" + progressAdCount);
            // First branch: the since-last-ad counter hit the threshold exactly. Both counters
            // reset, a new randomized target is drawn and the ad is allowed. For example, with a
            // threshold of 11 the target is drawn from 9 to 11.
            if (adCounterProgress == interstitialPosition) {
                savePreference(context, "progress_ad_counter", 0);
                savePreference(context, "ad_counter_progress", 0);
                // Thresholds above 3 draw the next target from a band two below the threshold.
                // Smaller thresholds draw from 1 up to the threshold, so the lower bound never
                // falls below 1.
                if (interstitialPosition > 3) {
                    savePreference(context, "progress_ad_count", randomInt(interstitialPosition - 2, interstitialPosition));
                } else {
                    savePreference(context, "progress_ad_count", randomInt(1, interstitialPosition));
                }
                progressAdCount = getIntPref(context, "progress_ad_count", 0);
                ErrorLogger.logError(TAG, "canShowAd " + "set after " + "progress_ad_count" + ":" + progressAdCount);
                status = true;
            } else if (progressAdCounter >= interstitialPosition) {
                savePreference(context, "progress_ad_counter", 0);
                savePreference(context, "ad_counter_progress", 0);
                if (interstitialPosition > 3) {
                    savePreference(context, "progress_ad_count", randomInt(interstitialPosition - 2, interstitialPosition));
                } else {
                    savePreference(context, "progress_ad_count", randomInt(1, interstitialPosition));
                }
                progressAdCount = getIntPref(context, "progress_ad_count", 0);
                ErrorLogger.logError(TAG, "canShowAd " + "set without " + "progress_ad_count" + ":" + progressAdCount);
                status = false;
            } else {
                // Re-reads the counter from preferences. The value is the same as the local
                // variable, because nothing has been written since the first read.
                adCounterProgress = getIntPref(context, "ad_counter_progress", 0);
                ErrorLogger.logError(TAG, "canShowAd " + "check " + "ad_counter_progress" + ":" + adCounterProgress);
                // Third branch: enough calls since the last ad to reach the current target. Only
                // the since-last-ad counter resets, and the target becomes threshold + 1. Trace
                // with threshold 11 and target 9: the ninth increment returns true and sets the
                // target to 12. The other counter keeps climbing, and at 11 the second branch
                // resets everything.
                if (adCounterProgress >= progressAdCount) {
                    savePreference(context, "ad_counter_progress", 0);
                    int newAdPosition = interstitialPosition + 1;
                    savePreference(context, "progress_ad_count", newAdPosition);
                    progressAdCount = getIntPref(context, "progress_ad_count", 0);
                    ErrorLogger.logError(TAG, "canShowAd " + "set rotate " + "progress_ad_count" + ":" + progressAdCount);
                    status = true;
                }
            }
            return status;
        } catch (Exception ex) {
            ErrorLogger.printException(ex);
        }
        return false;
    }

    /**
     * Same two-counter scheme as incrementAdCounter, but for direct ads and under separate keys,
     * so the two pacings never affect each other.
     */
    public static void incrementDirectAdCounter(Context context) {
        int progressAdCounter = getIntPref(context, "rotate_ad_direct_counter", 0);
        savePreference(context, "rotate_ad_direct_counter", ++progressAdCounter);
        int adCounterProgress = getIntPref(context, "ad_direct_counter_rotate", 0);
        savePreference(context, "ad_direct_counter_rotate", ++adCounterProgress);
    }

    /**
     * Mirrors canShowInterstitialAd with a default threshold of 5. A threshold of 5 draws targets
     * from 3 to 5, and after a rotate the target becomes 6.
     */
    public static boolean canShowDirectAd(Context context) {
        try {
            boolean status = false;
            int rotateAdDirectCounter = getIntPref(context, "rotate_ad_direct_counter", 0);
            int directAdPosition = getIntPref(context, "direct_position", 5);
            int adDirectCounterRotate = getIntPref(context, "ad_direct_counter_rotate", 0);
            int directAdCount = getIntPref(context, "direct_ad_count", directAdPosition);
            ErrorLogger.logError(TAG, "canShowDirectAd " + "#######################################");
            ErrorLogger.logError(TAG, "canShowDirectAd " + "rotate_ad_direct_counter" + ":" + rotateAdDirectCounter);
            ErrorLogger.logError(TAG, "canShowDirectAd " + "direct_position" + ":" + directAdPosition);
            ErrorLogger.logError(TAG, "canShowDirectAd " + "ad_direct_counter_rotate" + ":" + adDirectCounterRotate);
            ErrorLogger.logError(TAG, "canShowDirectAd " + "direct_ad_count" + ":" + directAdCount);
            if (adDirectCounterRotate == directAdPosition) {
                savePreference(context, "rotate_ad_direct_counter", 0);
                savePreference(context, "ad_direct_counter_rotate", 0);
                if (directAdPosition > 3) {
                    savePreference(context, "direct_ad_count", randomInt(directAdPosition - 2, directAdPosition));
                } else {
                    savePreference(context, "direct_ad_count", randomInt(1, directAdPosition));
                }
                directAdCount = getIntPref(context, "direct_ad_count", 0);
                ErrorLogger.logError(TAG, "canShowDirectAd " + "set after " + "direct_ad_count" + ":" + directAdCount);
                status = true;
            } else if (rotateAdDirectCounter >= directAdPosition) {
                savePreference(context, "rotate_ad_direct_counter", 0);
                savePreference(context, "ad_direct_counter_rotate", 0);
                if (directAdPosition > 3) {
                    savePreference(context, "direct_ad_count", randomInt(directAdPosition - 2, directAdPosition));
                } else {
                    savePreference(context, "direct_ad_count", randomInt(1, directAdPosition));
                }
                directAdCount = getIntPref(context, "direct_ad_count", 0);
                ErrorLogger.logError(TAG, "canShowDirectAd " + "set without " + "direct_ad_count" + ":" + directAdCount);
                status = false;
            } else {
                adDirectCounterRotate = getIntPref(context, "ad_direct_counter_rotate", 0);
                ErrorLogger.logError(TAG, "canShowDirectAd " + "check " + "ad_direct_counter_rotate" + ":" + adDirectCounterRotate);

                if (adDirectCounterRotate >= directAdCount) {
                    savePreference(context, "ad_direct_counter_rotate", 0);
                    int newAdPosition = directAdPosition + 1;
                    savePreference(context, "direct_ad_count", newAdPosition);
                    directAdCount = getIntPref(context, "direct_ad_count", 0);
                    ErrorLogger.logError(TAG, "canShowDirectAd " + "set rotate " + "direct_ad_count" + ":" + directAdCount);
                    status = true;
                }
            }
            return status;
        } catch (Exception ex) {
            ErrorLogger.printException(ex);
        }
        return false;
    }

    public static boolean isMaskEnabled(Context context) {
        // Any stored mask value other than DefaultValues.stringZero counts as enabled. A missing
        // key returns stringZero and therefore counts as disabled.
        return !(getStringPref(context, PreferenceKeys.maskKey, DefaultValues.stringZero).equals(DefaultValues.stringZero));
    }

    public static boolean isPatternLockSelected(Context context) {
        // The lock type defaults to "1", so pattern lock counts as selected until another type is
        // saved.
        return getStringPref(context, PreferenceKeys.lockTypeKey, "1").equals("1");
    }

    public static String getSavedPin(Context context) {
        // Returns an empty string when no PIN has been stored.
        return getStringPref(context, PreferenceKeys.pinLockStringKey, "");
    }

    /**
     * Looks the resource up by name in another installed package's resources. It returns null when
     * the name is not found (identifier 0) or the package is missing, unlike
     * getDrawableFromPackage, which falls back to this app's resources.
     */
    public static Drawable getPackageDrawable(Context context, String packageName, String resName) {
        Drawable drawable = null;
        try {
            Context otherContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            Resources resources = otherContext.getPackageManager().getResourcesForApplication(packageName);
            ErrorLogger.logError("pkgname ", "pkgname " + packageName);
            int resID = resources.getIdentifier("" + resName, "drawable", packageName);
            if (resID > 0) {
                drawable = resources.getDrawable(resID);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Maps the stored fun-screen setting to "1" or "2", and any other or missing value to "0". It
     * reads the preference twice, so both reads see the same stored value.
     */
    public static String getMaskMode(Context context) {

        if (getStringPref(context, PreferenceKeys.maskFunScreenKey, "0").equals("1")) {
            return "1";
        } else if (getStringPref(context, PreferenceKeys.maskFunScreenKey, "0").equals("2")) {
            return "2";
        } else {
            return "0";
        }
    }

    /**
     * True when show_ad_after_days is 0, or when more whole days than that setting have passed
     * since last_user_update. With the default of 1, a last update two calendar days ago gives 2 >
     * 1 and returns true, while yesterday gives 1 and returns false.
     */
    public static boolean shouldShowAd(Context context) {
        String lastUpdate = getStringPref(context, "last_user_update", "01-01-2016");
        String currentUpdate = formatTimestamp(new Date().getTime(), "dd-MM-yyyy");
        // Both dates are converted from dd-MM-yyyy to yyyy-MM-dd before daysBetween parses them.
        // If the stored value fails to parse, reformatDate returns an empty string, daysBetween's
        // parse throws inside its own catch, and the difference is 0.
        int dayDifferent = daysBetween(reformatDate(lastUpdate, "dd-MM-yyyy", "yyyy-MM-dd"), reformatDate(currentUpdate, "dd-MM-yyyy", "yyyy-MM-dd"));
        ErrorLogger.logError("checkForAdLoad", "last_update:" + lastUpdate);
        ErrorLogger.logError("checkForAdLoad", "current_update:" + currentUpdate);
        ErrorLogger.logError("checkForAdLoad", "day_different:" + dayDifferent);
        return (getIntPref(context, "show_ad_after_days", 1) == 0 || dayDifferent > getIntPref(context, "show_ad_after_days", 1));
    }

    /**
     * Expects yyyy-MM-dd strings. Parsing gives midnight of each day, the millisecond difference
     * is divided by 86,400,000, and integer division truncates toward zero. Any parse failure
     * leaves the result at 0.
     */
    private static int daysBetween(String lastUpdate, String currentUpdate) {
        int dayDifferent = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        try {
            Date first = dateFormat.parse(lastUpdate);
            Date second = dateFormat.parse(currentUpdate);
            if (first != null && second != null) {
                long diff = second.getTime() - first.getTime();
                dayDifferent = (int) (diff / (1000 * 60 * 60 * 24));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return dayDifferent;
    }

    /**
     * Returns an empty string when dateStr cannot be parsed with inputFormat; callers must cope
     * with that empty result.
     */
    private static String reformatDate(String dateStr, String inputFormat, String outputFormat) {
        String strDate = "";
        SimpleDateFormat inputDateFormat = new SimpleDateFormat(inputFormat, Locale.getDefault());

        try {
            Date date = inputDateFormat.parse(dateStr);
            SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputFormat, Locale.getDefault());
            strDate = outputDateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strDate;
    }

    /**
     * Returns "Today"/"Yesterday" with the time, or the full localized date for older times
     */
    public static String getRelativeDateTime(Context context, Long time) {
        try {
            // Uses the device's localized date-only pattern. Formatting then parsing with it drops
            // the time of day, so the two Date values below fall on midnight and their difference
            // is in whole days.
            String pattern = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toLocalizedPattern();
            ErrorLogger.logError("pattern", "pattern " + pattern);
            Date date = parseDate(formatDate(time.longValue(), pattern), pattern);
            Date now = parseDate(formatDate(new Date().getTime(), pattern), pattern);
            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTime(now);
            nowCalendar.clear(Calendar.MILLISECOND);
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);
            nowCalendar.clear(Calendar.MILLISECOND);
            Date nowTime = nowCalendar.getTime();
            Date dateTime = dateCalendar.getTime();
            try {
                long diff = nowTime.getTime() - dateTime.getTime();
                long diffHours = diff / 3600000L;
                // Rounding instead of truncating keeps a 23- or 25-hour gap between midnights
                // counted as one day. A difference of 0 or less gives "Today", 1 gives
                // "Yesterday", and anything older gives the full localized date with a 12-hour
                // time.
                long diffDays = Math.round(diff / 86400000d);
                ErrorLogger.logError("diffDays", "diffDays " + diffDays);
                return diffDays <= 0L ? context.getString(R.string.Today) + " " + formatDate(time.longValue(), "hh:mm a")
                        : diffDays <= 1L ? context.getString(R.string.Yesterday) + " " + formatDate(time.longValue(), "hh:mm a")
                        : formatDate(time.longValue(), pattern + " hh:mm a");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught above, so callers get an empty label rather
        // than an exception.
        return "";
    }

    public static boolean isLockServiceEnabled(Context context) {
        // The lock service counts as enabled until the preference is explicitly saved as false.
        return getBooleanPref(context, PreferenceKeys.lockServiceKey, true);
    }

    /**
     * Returns an integer in [min, max] inclusive. It scales Math.random() over max - min + 1
     * values, rounds, then clamps. For example, with min 9 and max 11 the raw value lies in [9,
     * 12), rounds to 9 through 12, and 12 is clamped to 11.
     */
    public static int randomInt(int min, int max) {
        int randomNum = Math.round((float) (min + Math.random() * ((max - min) + 1)));
        if (randomNum > max) {
            randomNum = max;
        } else if (randomNum < min) {
            randomNum = min;
        }
        return randomNum;
    }

    /**
     * Returns a random background drawable according to the stored mode, or null when no new
     * background should be applied.
     */
    public static BitmapDrawable getRandomBackDrawable(Context context) {
        BitmapDrawable randBitmapDrawable = null;
        String randomBack = getRandomBackgroundSetting(context);
        ErrorLogger.logError("Random_Back", "Random_Back " + randomBack);
        if (randomBack.equalsIgnoreCase("0")) {
            randBitmapDrawable = getRandomPhotoDrawable(context);
        } else if (randomBack.equalsIgnoreCase("1")) {
            // If no timestamp is stored, the default is the current time, so the 24-hour check
            // fails and nothing is saved. A drawable is returned only once a stored timestamp is
            // at least 86,400,000 ms old, and that timestamp is then moved to now.
            long randomBackgroundEveryDay = getLongPref(context, PreferenceKeys.randomBackgroundEveryDayKey, new Date().getTime());
            if (randomBackgroundEveryDay + 86400000L <= new Date().getTime()) {
                savePreference(context, PreferenceKeys.randomBackgroundEveryDayKey, new Date().getTime());
                randBitmapDrawable = getRandomPhotoDrawable(context);
            }
        } else if (randomBack.equalsIgnoreCase("2")) {

        }
        return randBitmapDrawable;
    }

    /**
     * Picks one directory entry at random. If that single pick is not an image file, or is empty,
     * the method returns null without trying another entry. An empty directory also returns null.
     */
    public static BitmapDrawable getRandomPhotoDrawable(Context context) {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.backgroundFolder);
        if (file.exists()) {
            File f = new File(file.getAbsolutePath());
            try {
                if (f.exists() && f.isDirectory()) {
                    String[] files = f.list();
                    int lenght = files.length;
                    if (lenght > 0) {
                        String fileName = files[new Random().nextInt(lenght)];
                        File tmpfile = new File(file + File.separator + fileName);
                        if (isImageFile(fileName) && tmpfile.exists() && tmpfile.length() > 0) {
                            return new BitmapDrawable(context.getResources(), tmpfile.getAbsolutePath());
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Matches by substring, so any comma-separated entry found anywhere in packageName counts. An
     * empty stored list yields no entries and returns false.
     */
    public static boolean isIgnoredThemePackage(Context context, String packageName) {
        for (String themename : stringToList(getStringPref(context, "ignore_theme_list", ""))) {
            if (packageName.contains(themename)) {
                ErrorLogger.logError("checkForIgnorethemePackageName", "true");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "(unknown)" when the package is not installed.
     */
    public static String getAppLabel(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    /**
     * Joins brand and model with a single space, and falls back to an empty string on any
     * exception.
     */
    public static String getBrandAndModel(Context ctx) {
        String brand;
        try {
            brand = getDeviceBrand(ctx) + " " + getDeviceModel(ctx);
        } catch (Exception ex) {
            brand = "";
        }
        return brand;
    }

    public static String getOsVersion(Context ctx) {
        String osVersion;
        try {
            osVersion = android.os.Build.VERSION.RELEASE;
        } catch (Exception ex) {
            osVersion = "";
        }
        return osVersion;
    }

    public static String getDeviceModel(Context ctx) {
        String deviceModelName;
        try {
            deviceModelName = android.os.Build.MODEL;
        } catch (Exception ex) {
            deviceModelName = "";
        }
        return deviceModelName;
    }

    public static String getDeviceBrand(Context ctx) {
        String deviceBrand;
        try {
            deviceBrand = android.os.Build.BRAND;
        } catch (Exception ex) {
            deviceBrand = "";
        }
        return deviceBrand;
    }

    /**
     * Requires the device to report either camera feature and also have at least one camera whose
     * facing is front.
     */
    public static boolean hasFrontCamera(Context context) {
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) && getFrontCameraId() != -1;
    }

    /**
     * Scans every camera and keeps overwriting the result, so with several front cameras the
     * highest index wins. It returns -1 when none faces front.
     */
    public static int getFrontCameraId() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
            }
        }
        return cameraId;
    }

    /**
     * Below KitKat the mode is taken as MODE_ALLOWED, so older devices always report usage access
     * as granted.
     */
    public static boolean isUsageAccessGranted(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? appOpsManager.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName())
                : AppOpsManager.MODE_ALLOWED;
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * On KitKat and later the platform call wipes all of the app's data. Below that, the
     * application object clears its own data and then the preference file is emptied.
     */
    public static void clearAppData(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
        } else {
            MyApplication.getInstance().clearAppData();
            clearPreferences(context);
        }
    }

    /**
     * The ImageLoader singleton is configured only on the first call. Later calls return the same
     * instance with that first configuration, whatever context they pass.
     */
    public static ImageLoader getImageLoader(Context context) {
        ImageLoader imageLoader = null;
        try {
            imageLoader = ImageLoader.getInstance();
            if (imageLoader != null && !imageLoader.isInited()) {
                // RGB_565 and EXACTLY scaling keep decoded images small in memory, and
                // resetViewBeforeLoading clears recycled views before their new image arrives.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .delayBeforeLoading(50)
                        .considerExifParams(true)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .resetViewBeforeLoading(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // Uses three low-priority threads, runs the newest request first (LIFO), and
                // caches in a weak-reference memory cache that the garbage collector may empty.
                ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                        .defaultDisplayImageOptions(options)
                        .threadPriority(3)
                        .tasksProcessingOrder(QueueProcessingType.LIFO)
                        .threadPriority(3)
                        .denyCacheImageMultipleSizesInMemory()
                        .denyCacheImageMultipleSizesInMemory()
                        .threadPoolSize(3)
                        .memoryCache(new WeakMemoryCache())
                        .build();
                imageLoader = ImageLoader.getInstance();
                imageLoader.init(configuration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageLoader;
    }

    /**
     * From Marshmallow on, the two-argument getColor resolves the colour against the context's
     * theme; earlier versions use the one-argument form.
     */
    public static int getColorCompat(Context context, int color) {
        int colorValue;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            colorValue = context.getResources().getColor(color, context.getTheme());
        } else {
            colorValue = context.getResources().getColor(color);
        }
        return colorValue;
    }

    /**
     * Copies the named app database to a fixed backup file under ".Applock" on external storage,
     * using a FileChannel transfer. It does nothing when external storage is not writable and does
     * not create the backup folder. The success log runs even when the source database does not
     * exist.
     */
    public static void exportDatabase(String databaseName, Activity ctx) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // Environment.getDataDirectory() is the base, so this resolves to the app's
                // private databases directory. The doubled slashes collapse when the path is
                // resolved.
                String currentDBPath = "//data//" + ctx.getPackageName() + "//databases//" + databaseName;
                File currentDB = new File(data, currentDBPath);
                String folderPath = sd.getAbsolutePath() + File.separator + ".Applock" + File.separator;

                File backupDB = new File(folderPath, "donotremove.db");
                ErrorLogger.logError("backupDB", "backupDB " + backupDB.getAbsolutePath());

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
                ErrorLogger.logError("exportDatabse", "Export Successfully");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display Progress Dialog
     */
    public static void showProgressDialog(Activity activity) {
        try {
            progressDialog = new MaterialDialog.Builder(activity)
                    .content(R.string.please_wait)
                    .progress(true, 0)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hide Progress Dialog
     */
    public static void dismissProgressDialog() {
        try {
            // Clearing the reference after dismissing makes a second call do nothing.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does device support google play services
     */
    public static boolean checkPlayServices(Activity activity) {
        // For an error the user can fix, the Play Services error dialog is shown with request code
        // 9000. The method still returns false in that case.
        boolean supports = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            }
        } else {
            supports = true;
        }
        return supports;
    }

    /**
     * The reverse of exportDatabase: it overwrites the app's database file with the backup's
     * bytes, copied 1024 bytes at a time. It only runs when external storage is writable and the
     * backup exists, and the database should not be open while it is replaced.
     */
    public static void importDatabase(String databaseName, Activity ctx) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            if (sd.canWrite()) {
                String currentDBPath = "//data//" + ctx.getPackageName() + "//databases//" + databaseName;
                File currentDB = new File(data, currentDBPath);
                currentDB.setWritable(true);
                String folderPath = sd.getAbsolutePath() + File.separator + ".Applock" + File.separator;
                File backupDB = new File(folderPath, "donotremove.db");
                if (backupDB.exists()) {
                    ErrorLogger.logError("backupDB", "backupDB " + backupDB.getAbsolutePath());
                    if (backupDB.exists()) {
                        FileInputStream fileInputStream = new FileInputStream(backupDB);
                        FileOutputStream output = new FileOutputStream(currentDB);
                        byte[] buffer = new byte[1024];
                        int size = 0;
                        // The loop stops when read returns 0 or -1. Streams are closed only on the
                        // normal path; an exception skips the close calls.
                        while ((size = fileInputStream.read(buffer)) > 0) {
                            output.write(buffer, 0, size);
                        }
                        fileInputStream.close();
                        output.close();
                    }
                    ErrorLogger.logError("importdatabase", "Import Successfully");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every key from the shared preference file, including ad counters, lock type and
     * saved PIN. The write is applied asynchronously.
     */
    public static void clearPreferences(Context context) {
        try {
            String packageName = context.getPackageName();
            SharedPreferences sharedPref = context.getSharedPreferences(
                    packageName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.clear();
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void savePreference(Context context, String key, String value) {
        try {
            String packageName = context.getPackageName();
            SharedPreferences sharedPref = context.getSharedPreferences(
                    packageName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Builds a big-text notification, but posts it only when an intent is given; with a null
     * intent nothing is shown. Posting with an existing notificationId replaces that notification.
     */
    public static void showNotification(Context context, String title, String message, Intent intent, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = null;
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is the current time masked to its low 28 bits, which is always a
            // non-negative int. Different times give different request codes, so
            // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's intent.
            pendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffffL), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Prepending an empty string turns a null title or message into the text "null" instead of
        // passing null.
        Notification.Builder builder = new Notification.Builder(context).setContentTitle("" + title)
                .setSmallIcon(R.drawable.ic_notification).setLargeIcon(largeIcon).setTicker("" + title)
                .setContentText("" + message);
        builder.setStyle(new Notification.BigTextStyle().setBigContentTitle("" + title).bigText("" + message));
        if (intent != null) {
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.priority = Notification.PRIORITY_MAX;
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Same as showNotification, with default sound and vibration
     */
    public static void showAlertNotification(Context context, String title, String message, Intent intent, int notificationId) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pendingIntent = null;
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffffL), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Notification.Builder builder = new Notification.Builder(context).setContentTitle("" + title)
                    .setSmallIcon(R.drawable.ic_notification).setLargeIcon(largeIcon).setTicker("" + title)
                    .setContentText("" + message);
            builder.setStyle(new Notification.BigTextStyle().setBigContentTitle("" + title).bigText("" + message));
            if (intent != null) {
                builder.setContentIntent(pendingIntent);
                builder.setAutoCancel(true);
                Notification notification = builder.build();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.priority = Notification.PRIORITY_MAX;
                notificationManager.notify(notificationId, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When a lock service instance is available, the fingerprint activity is launched. Otherwise a
     * key manager is constructed and discarded, so the constructor does all of that path's work.
     */
    public static void startFingerprintListening(AppLockService service, Context context, FingerprintCallback callback) {
        if (service != null) {
            FingerPrintLockActivity.launch(context, callback);
        } else {
            new FingerprintKeyManager(context, callback);
        }
    }

    /**
     * SHOW_FORCED shows the keyboard if hidden and hides it if shown, using the view's application
     * window token.
     */
    public static void toggleSoftKeyboard(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A null input returns false; otherwise the whole sequence must match the platform email
     * pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Holo light dialog theme from Honeycomb on, and the plain light no-title theme before it.
     */
    public static ContextThemeWrapper getThemeWrapper(Context context) {
        ContextThemeWrapper materialThemeWrapper = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            materialThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            materialThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
        }
        return materialThemeWrapper;
    }

    /**
     * Returns the ANDROID_ID, or "No DeviceId" when it is null, empty or cannot be read.
     */
    public static String getDeviceId(Context ctx) {
        try {
            String android_id = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (android_id == null || android_id.length() <= 0) {
                android_id = "No DeviceId";
            }
            return android_id;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "No DeviceId";
    }

    /**
     * imagePath must not be null. An empty path or a missing file returns null.
     */
    public static BitmapDrawable loadBitmapDrawable(Context context, String imagePath) {
        if (imagePath.length() > 0) {
            File file = new File(imagePath);
            ErrorLogger.logError("file.getAbsolutePath", "file " + file.getAbsolutePath());
            if (file.exists()) {
                return new BitmapDrawable(context.getResources(), file.getAbsolutePath());
            }
        }
        return null;
    }

    public static void showToast(Context context, int text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the non-empty .jpg files' names without their extension, joined with commas. For
     * example, a folder holding 12.jpg, 7.jpg and note.txt gives "12,7" in File.list order.
     * replace() removes only a lowercase ".jpg", so a name like B.JPG passes the check but is kept
     * whole.
     */
    public static String getJpgNamesCsv(String path) {
        File file = new File(path);
        String selectedIds = "";
        try {
            if (file.exists() && file.isDirectory()) {
                String[] files = file.list();
                for (String fileName : files) {
                    if (isJpgFile(fileName) && new File(path + File.separator + fileName).length() > 0) {
                        if (selectedIds.length() == 0) {
                            selectedIds = fileName.replace(".jpg", "");
                        } else {
                            selectedIds += "," + fileName.replace(".jpg", "");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return selectedIds;
    }

    public static boolean isJpgFile(String fileName) {

        try {
            // A name without a dot gives lastIndexOf -1, so substring throws and the catch returns
            // false. The extension includes the dot.
            String extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
            if (extension != null) {
                if (extension.equalsIgnoreCase(".jpg")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Packs device, OS, SDK level, app version, store name and stack trace into HTTP request
     * parameters. The device description uses newline-separated manufacturer, model and build ID.
     */
    public static RequestParams buildCrashReportParams(Context context, String stackTrace, String appVersion) {
        RequestParams crashReportParams = new RequestParams();
        crashReportParams.put("application_name", context.getString(R.string.app_name));
        crashReportParams.put("deviceid", getDeviceId(context));
        crashReportParams.put("device_name", "MANUFACTURER:" + Build.MANUFACTURER + "\n" + "MODEL:" + Build.MODEL + "\n" + "ID:" + Build.ID);
        crashReportParams.put("stacktrace", stackTrace);
        crashReportParams.put("app_version", appVersion);
        crashReportParams.put("os", "Android:" + Build.VERSION.RELEASE);
        crashReportParams.put("project_by", "Alex");
        crashReportParams.put("sdk", "" + Build.VERSION.SDK_INT);
        crashReportParams.put("app_store", AppConfig.storeName);
        ErrorLogger.logError("Utils", "Crash Report Parameters: " + crashReportParams.toString());
        return crashReportParams;
    }

    /**
     * Same as formatDate, except any exception is caught and an empty string is returned.
     */
    public static String formatTimestamp(long timeUtc, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        String date = "";
        try {
            Date dateLocations = new Date(timeUtc);
            date = dateFormat.format(dateLocations);
        } catch (Exception ex) {
            ex.printStackTrace();
            return date;
        }
        return date;
    }

    /**
     * Truncates. For example, at density 2.75, 10 px gives 3 dp (3.63 truncated).
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * Truncates toward zero. For example, at density 2.75, 1 dp gives 2 px, while dpToPxRounded
     * gives 3.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Reads the platform's status_bar_height dimension, and returns 0 when the resource is not
     * found.
     */
    public static int getStatusBarHeight(Context ctx) {
        int result = 0;
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int dpToPxRounded(int dp) {
        return Math.round(dp * density);
    }

    /**
     * Returns true as soon as any network reports connected. A null context or any exception gives
     * false.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            if (context != null) {
                ConnectivityManager conn = null;
                conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo[] netInfo = conn.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if (ni.isConnected()) {
                        return true;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Loads the user's chosen background path. When the path is empty or the file no longer
     * exists, the preference is reset to empty so later calls skip the file check, and null is
     * returned.
     */
    public static BitmapDrawable getCustomBackgroundDrawable(Context context) {

        if (getStringPref(context, PreferenceKeys.backgroundThemePerfectKey, "").length() > 0) {
            File file = new File(getStringPref(context, PreferenceKeys.backgroundThemePerfectKey, ""));
            ErrorLogger.logError("file.getAbsolutePath", "file " + file.getAbsolutePath());
            if (file.exists()) {
                return new BitmapDrawable(context.getResources(), file.getAbsolutePath());
            }
        }
        savePreference(context, PreferenceKeys.backgroundThemePerfectKey, "");
        return null;
    }

    public static boolean isSavedThemeEmpty(Context context) {
        // A theme counts as saved whenever the stored package name is non-empty, even if that
        // package has since been uninstalled.
        return getSavedThemePackage(context).equals("");
    }

    public static String getSavedThemePackage(Context context) {
        return getStringPref(context, PreferenceKeys.themePackageNameKey, "");
    }

    public static void registerPackageReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package added and removed broadcasts carry a package: URI, so the filter needs this data
        // scheme or those broadcasts would not match.
        intentFilter.addDataScheme("package");

        installReceiver = new InstallOrUninstallPackageReceiver();
        context.registerReceiver(installReceiver, intentFilter);
    }

    /**
     * Unregisters whichever receivers this class registered through the same static fields. The
     * fields keep their references afterwards.
     */
    public static void unregisterReceivers(Context context) {

        if (installReceiver != null) {
            context.unregisterReceiver(installReceiver);
        }

        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
        }
    }

    /**
     * A NameNotFoundException is the only signal that the package is missing.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * True when the stored current_theme_version is greater than the installed package's version
     * code. For example, stored 5 against installed 3 gives true. A missing package has version
     * code -1, so any stored value of 0 or more gives true. A non-numeric stored value makes
     * parseInt throw.
     */
    public static boolean isOldThemeInstalled(Context context, String packageName) {
        if (packageName.length() > 0) {
            int version_code = getVersionCode(context, packageName);
            int current_theme_version = Integer.parseInt(getStringPref(context, "current_theme_version", "" + DefaultValues.defaultThemeVersion));
            ErrorLogger.logError("IsOldThemeInstall", "version_code:" + version_code);
            ErrorLogger.logError("IsOldThemeInstall", "current_theme_version:" + current_theme_version);
            if (current_theme_version > version_code) {
                return true;
            }
        }
        return false;
    }

    public static boolean isThemePackage(Context context, String packageName) {
        // Like isIgnoredThemePackage, this matches by substring against the comma list, but it has
        // a non-empty default list.
        for (String themename : stringToList(getStringPref(context, "theme_list", "com.ixnotix.applock.theme"))) {
            if (packageName.contains(themename)) {
                ErrorLogger.logError("checkForthemePackageName", "true");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a fresh mutable list. Null or empty input gives an empty list. split drops trailing
     * empty entries but keeps inner ones, so "a,,b," gives [a, , b].
     */
    public static ArrayList<String> stringToList(String input) {
        ArrayList<String> iList = new ArrayList<>();
        if (input != null && input.length() != 0) {
            iList = new ArrayList<>(Arrays.asList(input.split(",")));
        }
        ErrorLogger.logError("StringToArray", iList.toString() + "");
        return iList;
    }

    /**
     * Returns -1 when the package is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        int versionCode = -1;
        PackageManager manager = context.getPackageManager();
        try {
            versionCode = manager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = -1;
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Screen on/off broadcasts are delivered only to receivers registered at runtime, which is why
     * registration happens here rather than in the manifest.
     */
    public static void registerScreenReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenOnOffReceiver();
        context.registerReceiver(screenReceiver, filter);
    }

    public static Typeface getRobotoTypeface(Context context) {
        // Creates a new Typeface from assets on every call; callers that use it often may want to
        // keep the result.
        return Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
    }

    /**
     * Returns false when the file does not exist, or when File.delete fails.
     */
    public static boolean deleteFile(String inputPath) {
        File file = new File(inputPath);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * A string that cannot be parsed yields the current date instead of null. Callers such as
     * getRelativeDateTime would then treat it as today.
     */
    public static Date parseDate(String dateStr, String format) {
        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        try {
            date = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
        return date;
    }

    /**
     * Formats in the default locale and time zone; an invalid pattern throws
     * IllegalArgumentException to the caller.
     */
    public static String formatDate(long timeUtc, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        Date dateLocations = new Date(timeUtc);
        return dateFormat.format(dateLocations);
    }

    public static String getAppVersionName(Context context) {
        // Stays "Undefined" only when this app's own package lookup fails.
        String versionName = "Undefined";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Copies until end of stream, 1024 bytes at a time. It closes neither stream, so the caller
     * owns both, and a failure part-way leaves a partial copy.
     */
    public static void copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks a colour resource up by name, first in the saved theme package if it is installed,
     * otherwise in this app.
     */
    public static int getColorFromApp(Context context, String color_field_name) {
        try {
            int colorID = 0;
            String pkgname = "";
            if (!isSavedThemeEmpty(context) && isPackageInstalled(context, getSavedThemePackage(context))) {
                pkgname = getSavedThemePackage(context);
            }

            // The empty branch keeps the theme package name; only an empty name falls back to this
            // app's own package.
            if (pkgname != null && pkgname.length() > 0) {

            } else {
                pkgname = context.getPackageName();
            }
            Context othercontext = context.createPackageContext(pkgname, Context.CONTEXT_IGNORE_SECURITY);
            int lID = othercontext.getPackageManager().getResourcesForApplication(pkgname)
                    .getIdentifier(color_field_name, "color", pkgname);
            // A missing colour in the theme package falls back to this app's colour of the same
            // name. If this app lacks it too, getIdentifier returns 0 and getColor throws
            // Resources.NotFoundException, which is not caught here.
            if (lID > 0) {
                ErrorLogger.logError("GetOtherAppResourceColor ", "GetOtherAppResourceColor resname " + color_field_name + " pkgname " + pkgname + " lID " + lID);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    colorID = othercontext.getResources().getColor(lID, othercontext.getTheme());
                } else {
                    colorID = othercontext.getResources().getColor(lID);
                }
            } else {
                colorID = context.getResources().getColor(context.getResources().getIdentifier(color_field_name, "color", context.getPackageName()));
            }
            return colorID;
        } catch (PackageManager.NameNotFoundException nfe) {
            nfe.printStackTrace();
            return context.getResources().getColor(context.getResources().getIdentifier(color_field_name, "color", context.getPackageName()));
        }

    }

    /**
     * Like getPackageDrawable, but a missing package or missing name falls back to this app's
     * drawable of the same name instead of returning null.
     */
    public static Drawable getDrawableFromPackage(Context context, String packageName, String drawable_name) {
        try {
            Context othercontext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            Resources resources = othercontext.getPackageManager().getResourcesForApplication(packageName);
            int resID = resources.getIdentifier(drawable_name, "drawable", packageName);
            if (resID > 0) {
                return resources.getDrawable(resID);
            } else {
                return context.getResources().getDrawable(context.getResources().getIdentifier(drawable_name, "drawable", context.getPackageName()));
            }
        } catch (PackageManager.NameNotFoundException nfe) {
            nfe.printStackTrace();
            return context.getResources().getDrawable(context.getResources().getIdentifier(drawable_name, "drawable", context.getPackageName()));
        }

    }

    /**
     * Same theme-first lookup as the two-argument getColorFromApp, but for drawables. It uses the
     * themed getDrawable overload from Marshmallow on.
     */
    public static Drawable getDrawableFromApp(Context context, String drawable_name) {
        try {
            int lID = 0;
            String pkgname = "";
            if (!isSavedThemeEmpty(context) && isPackageInstalled(context, getSavedThemePackage(context))) {
                pkgname = getSavedThemePackage(context);
            }

            if (pkgname != null && pkgname.length() > 0) {

            } else {
                pkgname = context.getPackageName();
            }

            Context othercontext = context.createPackageContext(pkgname, Context.CONTEXT_IGNORE_SECURITY);
            lID = othercontext.getPackageManager().getResourcesForApplication(
                    pkgname).getIdentifier(drawable_name, "drawable", pkgname);
            if (lID > 0) {
                ErrorLogger.logError("getOtherAppResourceDrawableImage ", "getOtherAppResourceDrawableImage resname " + drawable_name + " pkgname " + pkgname + " lID " + lID);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return othercontext.getResources().getDrawable(lID, othercontext.getTheme());
                } else {
                    return othercontext.getResources().getDrawable(lID);
                }
            } else {
                return context.getResources().getDrawable(context.getResources().getIdentifier(drawable_name, "drawable", context.getPackageName()));
            }
        } catch (PackageManager.NameNotFoundException nfe) {
            nfe.printStackTrace();
            return context.getResources().getDrawable(context.getResources().getIdentifier(drawable_name, "drawable", context.getPackageName()));
        }

    }

    public static boolean isLockNewAppsOn(Context context) {
        // New apps are locked by default; only a stored value other than DefaultValues.stringOne
        // turns this off.
        return getStringPref(context, PreferenceKeys.lockNewAppKey, DefaultValues.stringOne).equals(DefaultValues.stringOne);
    }

    /**
     * Returns null instead of throwing. A null context, a missing package or a colour found
     * nowhere all give null. An identifier of 0 in the given package switches to this app's
     * resources and context before reading the colour.
     */
    public static Integer getColorFromApp(Context context, String pkgname, String color_field_name) {
        Integer colorValue = null;
        if (context != null) {
            try {
                Context othercontext = context.createPackageContext(pkgname, Context.CONTEXT_IGNORE_SECURITY);
                int colorID = othercontext.getPackageManager().getResourcesForApplication(pkgname)
                        .getIdentifier(color_field_name, "color", pkgname);
                if (colorID == 0) {
                    othercontext = context;
                    colorID = context.getResources().getIdentifier(color_field_name, "color", context.getPackageName());
                }
                ErrorLogger.logError("GetOtherAppResourceColor ", "GetOtherAppResourceColor resname " + color_field_name + " pkgname " + pkgname + " lID " + colorID);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    colorValue = othercontext.getResources().getColor(colorID, othercontext.getTheme());
                } else {
                    colorValue = othercontext.getResources().getColor(colorID);
                }
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException nfe) {
                nfe.printStackTrace();
            }
        }
        return colorValue;
    }

    /**
     * No fallback: a missing package or an unknown name (identifier 0, which makes
     * getDimensionPixelSize throw) gives null.
     */
    public static Integer getDimenFromPackage(Context context, String pkgname, String dimenResName) {
        Integer dimenValue = null;
        if (context != null) {
            try {
                Context othercontext = context.createPackageContext(pkgname, Context.CONTEXT_IGNORE_SECURITY);
                int resid = othercontext.getPackageManager().getResourcesForApplication(pkgname)
                        .getIdentifier(dimenResName, "dimen", pkgname);
                dimenValue = othercontext.getResources().getDimensionPixelSize(resid);
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException nfe) {
                nfe.printStackTrace();
            }
        }
        return dimenValue;
    }

    /**
     * Case-insensitive match on the last extension only. For example, photo.PNG is true,
     * archive.png.zip is false, and a name without a dot is false.
     */
    public static boolean isImageFile(String fileName) {

        try {
            String extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
            if (extension != null) {
                if (extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".gif") || extension.equalsIgnoreCase(".tiff") || extension.equalsIgnoreCase(".bmp")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Splits a file name, minus its last extension, on underscores. "Sunset_Beach.jpg" gives title
     * Sunset and subtitle Beach, while "a_b_c.png" gives three parts and leaves the pair unset. A
     * non-empty name without a dot makes substring throw, because that exception is not caught.
     */
    public static TextPair parseNameParts(String name) {
        TextPair bp = new TextPair();
        if (name != null && name.length() > 0) {
            name = name.substring(0, name.lastIndexOf("."));
            String[] parts = name.split("_");
            if (parts != null && parts.length == 2) {
                String title = parts[0];
                String subtitle = parts[1];
                if (title != null && title.length() > 0) {
                    bp.title = title;
                }

                if (subtitle != null && subtitle.length() > 0) {
                    bp.subtitle = subtitle;
                }
            }
        }
        return bp;
    }

    public static Bitmap centerCropBitmap(Bitmap source) {
        // The target size equals the source size, so the scale is 1 and both offsets are 0. The
        // result is a same-size copy of the source drawn onto a new bitmap.
        int targetWidth = source.getWidth();
        int targetHeight = source.getHeight();
        float scale = Math.max((float) source.getWidth() / targetWidth, (float) source.getHeight() / targetHeight);
        float dx = targetWidth * scale;
        float dy = targetHeight * scale;
        float scaledTranslateX = (source.getWidth() - dx) / 2f;
        final float scaledTranslateY = (source.getHeight() - dy) / 2f;
        RectF destination = new RectF(scaledTranslateX, scaledTranslateY, scaledTranslateX + dx, scaledTranslateY
                + dy);
        Bitmap target = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        new Canvas(target).drawBitmap(source, null, destination, null);
        return target;
    }

    /**
     * Ends with a separator so callers such as getImageAlbums can append a file name directly.
     */
    public static String getPhotoVaultPath() {
        return Environment.getExternalStorageDirectory() + File.separator + ".Applock/PhotoVault" + File.separator;
    }

    public static String getVideoVaultPath() {
        return Environment.getExternalStorageDirectory() + File.separator + ".Applock/VideoVault" + File.separator;
    }

    /**
     * Lists non-empty image files in the background folder, newest first, each with a downsampled
     * thumbnail. Every thumbnail is decoded on the calling thread. Any exception stops the scan
     * and returns the items gathered so far.
     */
    public static ArrayList<ImageItem> getVaultPhotoItems() {
        ArrayList<ImageItem> images = new ArrayList<>();
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.backgroundFolder);
        if (file.exists()) {
            File f = new File(file.getAbsolutePath());
            try {
                if (f.exists() && f.isDirectory()) {
                    File[] files = f.listFiles();

                    // Sorts by last-modified time in descending order; equal times keep no defined
                    // order.
                    Arrays.sort(files, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                                return -1;
                            } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                                return +1;
                            } else {
                                return 0;
                            }
                        }
                    });

                    for (File fileName : files) {
                        if (isImageFile(fileName.getName())) {
                            File tmpfile = new File(file + File.separator + fileName.getName());
                            if (tmpfile.length() > 0) {
                                ImageList list = new ImageList();
                                // ImageItem is an inner class, so each item needs an enclosing
                                // ImageList instance.
                                ImageList.ImageItem si = list.new ImageItem();
                                si.url = file + File.separator + fileName.getName();
                                si.thumbnail = decodeSampledBitmap(new File(si.url));
                                images.add(si);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return images;
    }

    /**
     * Scans the ".Applock" folder, newest first. When isSingle is false it returns after the first
     * non-empty image; when true it collects all of them.
     */
    public static ArrayList<ImageItem> getBackupPhotoItems(boolean isSingle) {
        ArrayList<ImageItem> images = new ArrayList<>();
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + ".Applock");
        if (file.exists()) {
            File f = new File(file.getAbsolutePath());
            try {
                if (f.exists() && f.isDirectory()) {
                    File[] files = f.listFiles();

                    Arrays.sort(files, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                                return -1;
                            } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                                return +1;
                            } else {
                                return 0;
                            }
                        }
                    });

                    for (File fileName : files) {
                        if (isImageFile(fileName.getName())) {
                            File tmpfile = new File(file + File.separator + fileName.getName());
                            if (tmpfile.length() > 0) {
                                ImageList list = new ImageList();
                                ImageList.ImageItem si = list.new ImageItem();
                                si.url = file + File.separator + fileName.getName();
                                si.thumbnail = decodeSampledBitmap(new File(si.url));
                                si.name = fileName.getName();
                                images.add(si);
                                if (!isSingle) {
                                    return images;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return images;
    }

    /**
     * Two passes: the first reads only the image bounds, and the second decodes with a
     * power-of-two sample size. The size doubles while both halved dimensions stay at least 180.
     * For 1600x1200: 2 gives 800x600, 4 gives 400x300, then 1200/4/2 = 150 stops, so the image
     * decodes near 400x300. Any failure returns null silently.
     */
    private static Bitmap decodeSampledBitmap(File file) {
        Bitmap bitmap = null;
        int size = 1;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(file);
            BitmapFactory.decodeStream(boundsStream, null, o);
            boundsStream.close();

            while (true) {
                if (o.outWidth / size / 2 >= 180 && o.outHeight / size / 2 >= 180) {
                    size *= 2;
                } else {
                    break;
                }
            }

            o.inJustDecodeBounds = false;
            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            opt2.inSampleSize = size;
            FileInputStream stream = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(stream, null, opt2);
            stream.close();
        } catch (Exception e) {
        }

        return bitmap;
    }

    /**
     * Groups the paths in column 0 by parent directory, keeping first-seen order. The first path
     * of each folder becomes its preview. For example, "/s/DCIM/Camera/a.jpg" goes into folder
     * "/s/DCIM/Camera" with label "Camera". It closes the cursor when done; a null cursor returns
     * null.
     */
    public static ArrayList<ThemeSet> getImageAlbums(Cursor cursor) {
        if (cursor == null) {
            return null;
        } else {
            cursor.moveToFirst();
            int count = cursor.getCount();
            TreeSet<String> addedPictureSet = new TreeSet<>();
            ArrayList<ThemeSet> albums = new ArrayList<>();
            HashMap<String, ThemeSet> albumMap = new HashMap<>();
            for (int i = 0; i < count; i++) {
                String path = cursor.getString(0).trim();

                // add new album
                String folderName = path.substring(0, path.lastIndexOf("/"));
                if (addedPictureSet.add(folderName)) {
                    ThemeSet album = new ThemeSet();
                    album.label = folderName.substring(
                            folderName.lastIndexOf("/") + 1,
                            folderName.length());
                    album.selectedIds.add(path);
                    album.previewUrl = path;
                    albums.add(album);
                    albumMap.put(folderName, album);
                } else if (addedPictureSet.contains(folderName)) {
                    ThemeSet album = albumMap.get(folderName);
                    album.selectedIds.add(path);
                }
                cursor.moveToNext();
            }
            cursor.close();
            return albums;
        }
    }

    /**
     * Groups vault photos by each entry's value, which becomes the album label. The key is the
     * file name inside the photo vault, and the category becomes the album's author. The first
     * entry of each group supplies the preview path.
     */
    public static ArrayList<ThemeSet> getImageAlbums(ArrayList<ThemeMeta> items) {


        int count = items.size();
        TreeSet<String> addedPictureSet = new TreeSet<>();
        ArrayList<ThemeSet> albums = new ArrayList<>();
        HashMap<String, ThemeSet> albumMap = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String path = getPhotoVaultPath() + items.get(i).key;
            File file = new File(path);
            String currentFileName = items.get(i).key;
            // add new album
            String folderName = items.get(i).value;
            if (addedPictureSet.add(folderName)) {
                ThemeSet album = new ThemeSet();
                album.label = folderName;
                album.selectedIds.add(currentFileName);
                album.author = items.get(i).category;
                album.previewUrl = file.getAbsolutePath();
                albums.add(album);
                albumMap.put(folderName, album);
            } else if (addedPictureSet.contains(folderName)) {
                ThemeSet album = albumMap.get(folderName);
                album.selectedIds.add(currentFileName);
            }

        }
        return albums;
    }

    /**
     * Same grouping as the cursor-based getImageAlbums, but a video thumbnail is made only for the
     * first file in each folder. This version leaves the cursor open, so the caller must close it.
     */
    public static ArrayList<ThemeBundle> getVideoAlbums(Cursor cursor) {
        if (cursor == null) {
            return null;
        } else {
            cursor.moveToFirst();
            int count = cursor.getCount();
            TreeSet<String> addedPictureSet = new TreeSet<>();
            ArrayList<ThemeBundle> albums = new ArrayList<>();
            HashMap<String, ThemeBundle> albumMap = new HashMap<>();
            for (int i = 0; i < count; i++) {
                String path = cursor.getString(0).trim();

                // add new album
                String folderName = path.substring(0, path.lastIndexOf("/"));
                if (addedPictureSet.add(folderName)) {
                    ThemeBundle album = new ThemeBundle();
                    album.label = folderName.substring(
                            folderName.lastIndexOf("/") + 1,
                            folderName.length());
                    album.selectedIds.add(path);
                    album.previewUrl = path;
                    // MINI_KIND asks for the smaller thumbnail size. The result may be null when
                    // no frame can be extracted.
                    album.preview = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                    albums.add(album);
                    albumMap.put(folderName, album);
                } else if (addedPictureSet.contains(folderName)) {
                    ThemeBundle album = albumMap.get(folderName);
                    album.selectedIds.add(path);
                }
                cursor.moveToNext();
            }
            return albums;
        }
    }

    /**
     * Groups vault videos by name: id is the file name in the video vault and url becomes the
     * author. Only the first video of each group gets a thumbnail, decoded on the calling thread.
     */
    public static ArrayList<ThemeBundle> getVideoAlbums(ArrayList<NamedRef> items) {
        int count = items.size();
        TreeSet<String> addedPictureSet = new TreeSet<>();
        ArrayList<ThemeBundle> albums = new ArrayList<>();
        HashMap<String, ThemeBundle> albumMap = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String file = getVideoVaultPath() + items.get(i).id;
            File f = new File(file);
            String currentFileName = items.get(i).id;

            // add new album
            String folderName = items.get(i).name;
            if (addedPictureSet.add(folderName)) {
                ThemeBundle album = new ThemeBundle();
                album.label = folderName;
                album.selectedIds.add(currentFileName);
                album.author = items.get(i).url;
                album.previewUrl = f.getAbsolutePath();
                album.preview = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                albums.add(album);
                albumMap.put(folderName, album);
            } else if (addedPictureSet.contains(folderName)) {
                ThemeBundle album = albumMap.get(folderName);
                album.selectedIds.add(currentFileName);
            }
        }
        return albums;
    }
}
