/*
 * Runs a background service that watches which app comes to the foreground and covers apps on a
 * locked list with a full-screen lock overlay. A main-looper poll calls checkForegroundApp, which
 * reads the top package from usage stats or from the running-task list and hands it to
 * handlePackageLaunch. That method checks temporary unlock deadlines and the lock state kept in
 * shared preferences, hides every overlay when the user moves to another app, and picks one of six
 * lock views from the saved lock type. The show and hide methods never touch the window
 * themselves: they post numbered messages to lockHandler, whose callback adds or removes the
 * matching view through the WindowManager. Views, the locked list, the deadline map and both
 * handlers are static, so state set by the running instance is shared with every static caller,
 * and onCreate must run first to set appContext and serviceInstance.
 */
package com.app.receiver;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.app.Ad.AdmobInterstitialActivity;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.database.DbColumns;
import com.app.database.LockDatabase;
import com.app.dispatch.AppHelper;
import com.app.paintlockview.PaintLockView;
import com.app.passwordlockview.PasswordLockView;
import com.app.patternlockview.DefaultPatternLockView;
import com.app.patternlockview.ThemePatternLockView;
import com.app.picturelockview.PictureLockView;
import com.app.pinlockview.PinLockView;
import com.ixnotix.applock.LockActivity;
import com.ixnotix.applock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lock state lives in shared preferences under lockKey, lockPackageNameKey, adminLockKey and
 * lockClassNameKey. lockKey "true" together with a saved package name means that package currently
 * holds the lock, either because an overlay was shown for it or because its temporary unlock ended
 * while it was open. No new overlay is shown for that package until another package takes the
 * foreground and the holder is cleared.
 */
public class AppLockService extends Service {

   /**
    * Prefix for error reports; the handler appends the message code to it.
    */
   private String logTag = AppLockService.class.getSimpleName();

   /**
    * Kept in fields so onDestroy can unregister the same instances that onCreate registered.
    */
   private SystemDialogReceiver systemDialogReceiver;
   private PackageListReceiver packageListReceiver;
   private AdReceiver adReceiver;
   /**
    * Looked up on the first handler message and cached here for every later add and remove.
    */
   private static  WindowManager windowManager;

   /**
    * After a show call completes, at most one of these six views is non-null, because each show
    * method nulls the other five before it builds or refreshes its own.
    */
   private static DefaultPatternLockView defaultPatternView = null;
   private static ThemePatternLockView themePatternView = null;
   private static PinLockView pinView = null;
   private static PasswordLockView passwordView = null;
   private static PictureLockView pictureView = null;
   private static PaintLockView paintView = null;

   /**
    * Set to the service itself in onCreate; every static method reads preferences and system
    * services through it.
    */
   public static Context appContext;
   /**
    * Passed as the first argument to each lock view's constructor and refresh call.
    */
   private static AppLockService serviceInstance;

   /**
    * Bound to the looper of the thread that constructs the service, so every add and remove of an
    * overlay runs one at a time on that thread.
    */
   private static Handler lockHandler = null;
   /**
    * Drives the repeating foreground check; each startForegroundPoll call replaces it with a new
    * handler.
    */
   private static Handler pollHandler;

   /**
    * Maps a package name, or the DeviceAdminAdd class name, to the epoch millisecond at which its
    * temporary unlock ends. markTempUnlock fills it, handlePackageLaunch reads and prunes it, and
    * it is saved as JSON across restarts.
    */
   private static HashMap<String, Long> tempUnlockTimes = new HashMap<>();

   /**
    * Names whose launch triggers a lock, loaded from the database. It can also hold the
    * DeviceAdminAdd class name, which handlePackageLaunch checks for the device admin screen.
    * Because it is a list, contains scans every entry.
    */
   public static ArrayList<String> lockedPackages = new ArrayList<>();

   /**
    * Refreshed on every poll tick; once it is true the poll stops rescheduling itself.
    */
   private static boolean accessibilityEnabled = false;

   /**
    * Resets the static view references so no view from an earlier service instance is reused, then
    * creates the handler that owns all window operations.
    */
   public AppLockService(){
      defaultPatternView = null;
      themePatternView = null;
      pinView = null;
      passwordView = null;
      pictureView = null;
      paintView = null;
      lockHandler = null;
      // Adds or removes the lock overlay views depending on the message code.
      lockHandler = new Handler(new Handler.Callback() {
         @Override
         public boolean handleMessage(Message msg) {
            try{

               // Fetched from the service on the first message and then kept in the static field.
               if (windowManager == null) {
                  windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
               }

               // A full-screen system-alert window, laid out in screen coordinates with a
               // translucent pixel format, so the lock view sits above whatever app is on top. The
               // same parameters are used for every view.
               WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
               // Requests portrait orientation while the overlay is attached, whatever orientation
               // the app underneath uses.
               overlayParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

               if (msg.what == 1) {
                  try{
                     // Adds the view only when it has no parent and is not shown, so a repeated
                     // show message for a view that is already attached does nothing instead of
                     // adding it a second time.
                     if (null != windowManager && null != defaultPatternView  && defaultPatternView.getParent() == null && !(defaultPatternView.isShown())) {
                        windowManager.addView(defaultPatternView, overlayParams);
                     }
                  }catch (Exception e){
                     ErrorLogger.reportException(appContext, logTag+msg.what + msg.what, e);
                  }

               }else if(msg.what == 2){
                  try{
                     if (null != windowManager && null != themePatternView  && themePatternView.getParent() == null && !(themePatternView.isShown())) {
                        windowManager.addView(themePatternView, overlayParams);
                     }
                  }catch (Exception e){
                     ErrorLogger.reportException(appContext, logTag+msg.what, e);
                  }
               }else if(msg.what == 3){
                  try{
                     if (null != windowManager && null != pinView && pinView.getParent() == null && !(pinView.isShown())) {
                        windowManager.addView(pinView, overlayParams);
                     }
                  }catch (Exception e){
                     ErrorLogger.reportException(appContext, logTag+msg.what, e);
                  }

               }else if(msg.what == 4){
                  // isAttachedToWindow exists only from API 19, so older releases rely on the
                  // parent and shown checks alone.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                     try{
                        // Removes only a view that is actually in the window, then calls reset on
                        // it, because the same instance may be refreshed and added again by the
                        // next show call.
                        if (windowManager != null && pinView != null && (pinView.getParent() != null) && pinView.isShown() && (pinView.isAttachedToWindow())) {

                                 windowManager.removeView(pinView);
                                 pinView.reset();

                        }
                     }catch (Exception e){
                        ErrorLogger.reportException(appContext, logTag+msg.what, e);
                     }
                  }else{
                     try{
                        if (windowManager != null && pinView != null && (pinView.getParent() != null) && pinView.isShown()) {
                           windowManager.removeView(pinView);
                           pinView.reset();
                        }
                     }catch (Exception e){
                        ErrorLogger.reportException(appContext, logTag+msg.what, e);
                     }
                  }
               }else if(msg.what == 5){
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                     try{
                        if (windowManager != null && themePatternView != null && (themePatternView.getParent() != null) && themePatternView.isShown() && (themePatternView.isAttachedToWindow())) {
                                 windowManager.removeView(themePatternView);
                                 themePatternView.reset();
                        }
                     }catch (Exception e){
                        ErrorLogger.reportException(appContext, logTag+msg.what, e);
                     }
                  }else{
                     try{
                        if (windowManager != null && themePatternView != null && (themePatternView.getParent() != null) && themePatternView.isShown()) {
                           windowManager.removeView(themePatternView);
                           themePatternView.reset();
                        }
                     }catch (Exception e){
                        ErrorLogger.reportException(appContext, logTag+msg.what, e);
                     }
                  }
               }else if(msg.what == 6){
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                     try{
                        if (windowManager != null && defaultPatternView != null && (defaultPatternView.getParent() != null) && defaultPatternView.isShown() && (defaultPatternView.isAttachedToWindow())) {
                                 windowManager.removeView(defaultPatternView);
                                 defaultPatternView.reset();
                        }
                     }catch (Exception e){
                        ErrorLogger.reportException(appContext, logTag+msg.what, e);
                     }
                  }else{
                     try{
                        if (windowManager != null && defaultPatternView != null && (defaultPatternView.getParent() != null) && defaultPatternView.isShown()) {
                           windowManager.removeView(defaultPatternView);
                           defaultPatternView.reset();
                        }
                     }catch (Exception e){
                        ErrorLogger.reportException(appContext, logTag+msg.what, e);
                     }
                  }
               }else if(msg.what == 7){
                  try{
                     if (windowManager != null && passwordView != null && passwordView.getParent() == null && !(passwordView.isShown())) {
                        windowManager.addView(passwordView, overlayParams);
                     }
                  }catch (Exception e){
                     ErrorLogger.reportException(appContext, logTag+msg.what, e);
                  }
               }else if(msg.what == 8){
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                     try{
                        if (windowManager != null && passwordView != null && (passwordView.getParent() != null && passwordView.isShown()) && (passwordView.isAttachedToWindow())) {
                                 // Hides the soft keyboard first so it is not left open after the
                                 // password window is removed.
                                 AppUtils.hideSoftKeyboard(appContext, passwordView);
                                 windowManager.removeView(passwordView);
                                 passwordView.reset();
                        }
                     }catch (Exception e){
                        ErrorLogger.reportException(appContext, logTag+msg.what, e);
                     }
                  }else{
                     try{
                        if (windowManager != null && passwordView != null && (passwordView.getParent() != null && passwordView.isShown())) {
                           AppUtils.hideSoftKeyboard(appContext, passwordView);
                           windowManager.removeView(passwordView);
                           passwordView.reset();
                        }
                     }catch (Exception e){
                        ErrorLogger.reportException(appContext, logTag+msg.what, e);
                     }
                  }
               }else if(msg.what == 9){
                  // Picture adds and removes are also written to the error logger.
                  ErrorLogger.logError("view", "pictureLockView");
                  try{
                     if (null != windowManager && null != pictureView && pictureView.getParent() == null && !(pictureView.isShown())) {
                        windowManager.addView(pictureView, overlayParams);
                     }
                  }catch (Exception e){
                     ErrorLogger.reportException(appContext, logTag+msg.what, e);
                  }
               }else if(msg.what == 10){
                  ErrorLogger.logError("removeView", "pictureLockView");
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                     try{
                        if (windowManager != null && pictureView != null && (pictureView.getParent() != null) && pictureView.isShown() && (pictureView.isAttachedToWindow())) {
                                 windowManager.removeView(pictureView);
                                 pictureView.reset();
                        }
                     }catch (Exception e){
                        ErrorLogger.reportException(appContext, logTag+msg.what, e);
                     }
                  }else{
                     try{
                        if (windowManager != null && pictureView != null && (pictureView.getParent() != null) && pictureView.isShown()) {
                           windowManager.removeView(pictureView);
                           pictureView.reset();
                        }
                     }catch (Exception e){
                        ErrorLogger.reportException(appContext, logTag+msg.what, e);
                     }
                  }
               }else if(msg.what == 11){
                     try{
                        if (null != paintView && paintView.getParent() == null && !(paintView.isShown())) {
                           windowManager.addView(paintView, overlayParams);
                        }
                     }catch (Exception e){
                        ErrorLogger.reportException(appContext, logTag+msg.what, e);
                     }
                  }
                  else if(msg.what == 12){
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try{
                           if (windowManager != null && paintView != null && (paintView.getParent() != null) && paintView.isShown() && (paintView.isAttachedToWindow())) {
                                 windowManager.removeView(paintView);
                                 paintView.reset();
                           }
                        }catch (Exception e){
                           ErrorLogger.reportException(appContext, logTag+msg.what, e);
                        }
                     }else{
                        try{
                           if (windowManager != null && paintView != null && (paintView.getParent() != null) && paintView.isShown()) {
                              windowManager.removeView(paintView);
                              paintView.reset();
                           }
                        }catch (Exception e){
                           ErrorLogger.reportException(appContext, logTag+msg.what, e);
                        }
                     }
                  }
            }catch(Exception e){
               // Exceptions that escape the per-branch handlers are printed. Returning true marks
               // the message as handled in every case.
               e.printStackTrace();
            }
            return true;
         }
      });
   }

   /**
    * Runs on every poll tick. When the lock service is disabled and the sleep setting disabled it,
    * the service is stopped. Otherwise the foreground app is read in a way that depends on the API
    * level.
    */
   public static void checkForegroundApp() {
      if (!AppUtils.isLockServiceEnabled(appContext) && AppUtils.getBooleanPref(appContext, PreferenceKeys.serviceDisableBySleepKey, false)) {
            appContext.stopService(new Intent(appContext, AppLockService.class));
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) appContext.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // Reads daily usage buckets touched in the last 10000 ms (1000 * 10); an app not used
            // within that window yields no entry.
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);
            if (stats != null && stats.size() > 0) {
               // Keyed by last-used time, so lastKey gives the most recently used package. Two
               // packages with the same timestamp collapse into one entry, and the later one in
               // the list wins.
               TreeMap<Long, UsageStats> mySortedMap = new TreeMap<>();
               for (UsageStats usageStats : stats) {
                  mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
               }
               if (!mySortedMap.isEmpty()) {
                  String topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                  // Confirms the pick by scanning events in the same 10-second window.
                  // handlePackageLaunch runs once for each MOVE_TO_FOREGROUND event of that
                  // package: two such events mean two calls, and none means no call.
                  UsageEvents usageEvents = usageStatsManager.queryEvents(time - 1000 * 10, time);
                  UsageEvents.Event event = new UsageEvents.Event();
                  while (usageEvents.hasNextEvent()) {
                     usageEvents.getNextEvent(event);
                     if (topPackageName.equals(event.getPackageName()) && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        // No activity class is known on this path, so the class name is empty and
                        // the DeviceAdminAdd branches in handlePackageLaunch cannot match.
                        handlePackageLaunch(topPackageName, "");
                     }
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         try {
            // On older releases the top activity of the first running task gives both the package
            // and the class. Only a SecurityException is caught here; other exceptions reach the
            // caller.
            ActivityManager.RunningTaskInfo foregroundTaskInfo = ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
            ComponentName foregroundTaskComponent = foregroundTaskInfo.topActivity;
            String topPackageName = foregroundTaskComponent.getPackageName();
            handlePackageLaunch(topPackageName, foregroundTaskComponent.getClassName());
         } catch (SecurityException e2) {
            e2.printStackTrace();
         }
      }
   }

   /**
    * Works like every show method. It drops the other five views and keeps the current paint view
    * only if that view was built for the saved theme package and its background has not changed.
    * Otherwise it builds a new view, then asks lockHandler to add it with code 11.
    */
   public static void showPaintLock(String foregroundPackageName) {
      try {
         pictureView = null;
         passwordView = null;
         defaultPatternView = null;
         themePatternView = null;
         pinView = null;
         if (paintView != null) {
            // A theme change since the view was built forces a new view.
            if (!paintView.getThemePackage().equals(AppUtils.getSavedThemePackage(appContext))) {
               paintView = null;
            } else if (paintView.isBackgroundChanged()) {
               // Clears the background-change flag so the rebuilt view is not thrown away again on
               // the next lock.
               AppUtils.savePreference(appContext, PreferenceKeys.backgroundThemeChangePerfectKey, false);
               paintView = null;
            } else {
               // Reuse path: points the existing view at the new foreground package instead of
               // constructing another one.
               paintView.refresh(serviceInstance, foregroundPackageName, AppLockService.appContext, true, null);
            }
         }
         if (paintView == null) {
            paintView = new PaintLockView(serviceInstance, foregroundPackageName, appContext, true, null);
         }
         // When the foreground is the system UI package, the view is still built or refreshed, but
         // nothing is tracked or attached.
         if (!foregroundPackageName.contains("com.android.systemui")) {
            if (AppUtils.getSavedThemePackage(appContext).length() > 0) {
               // Records an unlock-screen event tagged with the lock type and the theme's app
               // label, or "Default" when no theme is saved.
               AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Paint", AppUtils.getAppLabel(appContext, AppUtils.getSavedThemePackage(appContext)));
            } else {
               AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Paint", "Default");
            }
            Message routerMessage = new Message();
            routerMessage.what = 11;
            // Removes a pending add with the same code, so back-to-back calls attach the view
            // once.
            lockHandler.removeMessages(11);
            lockHandler.sendMessage(routerMessage);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Decides, for one foreground package and an optional activity class, whether to clear the
    * current lock, honour a temporary unlock or show a lock. Null or empty names, the "android"
    * package and this app's own package are ignored. Example: with lock type "0", com.example.a on
    * the list, usage access granted and lockKey "false", a call on Lollipop or later saves
    * com.example.a as holder, sets lockKey "true" and shows the PIN view. Later calls for that
    * package return early because lockKey is no longer "false".
    */
   public static void handlePackageLaunch(String foregroundPackageName, String foregroundClassName) {
      if (appContext != null && null != foregroundPackageName && foregroundPackageName.length() != 0 && !foregroundPackageName.equals("android") && !foregroundPackageName.equals(appContext.getPackageName())) {
         // The temporary-unlock block is skipped only for the settings package, and only when the
         // class name is empty or is DeviceAdminAdd.
         if (!foregroundPackageName.equalsIgnoreCase("com.android.settings") || (foregroundClassName.length() > 0 && !foregroundClassName.equalsIgnoreCase("com.android.settings.DeviceAdminAdd"))) {
            try {
               if (tempUnlockTimes != null && tempUnlockTimes.size() > 0) {
                  // While a temporary unlock is active the method returns without locking. Once
                  // the deadline has passed, the entry is dropped and the package is saved as
                  // holder with lockKey "true". The app then stays open until another package
                  // comes to the front, which clears the holder, so the next launch locks again.
                  if (!foregroundClassName.equals("com.android.settings.DeviceAdminAdd") && tempUnlockTimes.containsKey(foregroundPackageName)) {
                     if (tempUnlockTimes.get(foregroundPackageName) < System.currentTimeMillis()) {
                        tempUnlockTimes.remove(foregroundPackageName);
                        AppUtils.savePreference(appContext, PreferenceKeys.lockPackageNameKey, foregroundPackageName);
                        AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringTrue);
                     }
                     return;
                  } else if (foregroundClassName.equals("com.android.settings.DeviceAdminAdd") && tempUnlockTimes.containsKey(foregroundClassName)) {
                     if (tempUnlockTimes.get(foregroundClassName) < System.currentTimeMillis()) {
                        tempUnlockTimes.remove(foregroundClassName);
                        AppUtils.savePreference(appContext, PreferenceKeys.lockClassNameKey, foregroundClassName);
                        AppUtils.savePreference(appContext, PreferenceKeys.adminLockKey, DefaultValues.stringTrue);
                     }
                     return;
                  } else {
                     // For any other name, deadlines at or before now are purged so the map does
                     // not build up stale entries.
                     Iterator<Map.Entry<String, Long>> iterator = tempUnlockTimes.entrySet().iterator();
                     long currentMilli = System.currentTimeMillis();
                     while (iterator.hasNext()) {
                        if (iterator.next().getValue() <= currentMilli) {
                           iterator.remove();
                        }
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         // Below Lollipop, a change of activity class clears adminLockKey. A change of package
         // also hides every overlay and clears the holder, so returning to a locked app later
         // locks it again.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !foregroundClassName.equals(AppUtils.getStringPref(appContext, PreferenceKeys.lockClassNameKey, ""))) {
            AppUtils.savePreference(appContext, PreferenceKeys.adminLockKey, DefaultValues.stringFalse);
            if (!foregroundPackageName.equals(AppUtils.getStringPref(appContext, PreferenceKeys.lockPackageNameKey, ""))) {
               hideThemePatternLock();
               hideDefaultPatternLock();
               hidePasswordLock();
               hidePinLock();
               hidePictureLock();
               hidePaintLock();
               AppUtils.savePreference(appContext, PreferenceKeys.lockPackageNameKey, "");
               AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse);
            }
         } else if (!foregroundClassName.equals("com.android.settings.DeviceAdminAdd") && !foregroundPackageName.equals(AppUtils.getStringPref(appContext, PreferenceKeys.lockPackageNameKey, ""))) {
            hideThemePatternLock();
            hideDefaultPatternLock();
            hidePasswordLock();
            hidePinLock();
            hidePictureLock();
            hidePaintLock();
            AppUtils.savePreference(appContext, PreferenceKeys.lockPackageNameKey, "");
            AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse);
         }
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Locks only when usage access is granted, the package is on the list and no lock is
            // held, meaning lockKey equals "false" compared without regard to case.
            if (!AppUtils.isUsageAccessGranted(appContext) || !lockedPackages.contains(foregroundPackageName) || !AppUtils.getStringPref(appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse).equalsIgnoreCase(DefaultValues.stringFalse) || foregroundPackageName.length() <= 0) {
               return;
            }
            ErrorLogger.logError("SetPackageLock", "mPackageName  " + foregroundPackageName);
            // Saves the holder before showing, so polls that arrive while the overlay is up return
            // at the lockKey check above instead of showing it again.
            AppUtils.savePreference(appContext, PreferenceKeys.lockPackageNameKey, foregroundPackageName);
            AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringTrue);
            // Lock type codes: "1" (also used when unset) is pattern, "0" PIN, "2" password, "3"
            // picture and "4" paint. Any other value saves the holder but shows nothing.
            if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("1")) {
               // Pattern uses the theme view only when a theme package is saved and still
               // installed; otherwise it falls back to the default pattern view.
               if (AppUtils.getSavedThemePackage(appContext).equals("")) {
                  showDefaultPatternLock(foregroundPackageName);
               } else if (AppUtils.isPackageInstalled(appContext, AppUtils.getSavedThemePackage(appContext))) {
                  showThemePatternLock(foregroundPackageName, AppUtils.getSavedThemePackage(appContext));
               } else {
                  showDefaultPatternLock(foregroundPackageName);
               }
            } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("0")) {
               showPinLock(foregroundPackageName);
            } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("2")) {
               showPasswordLock(foregroundPackageName);
            } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("3")) {
               showPictureLock(foregroundPackageName);
            } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("4")) {
               showPaintLock(foregroundPackageName);
            }
         } else if (!foregroundClassName.equals("com.android.settings.DeviceAdminAdd") && lockedPackages.contains(foregroundPackageName) && AppUtils.getStringPref(appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse).equalsIgnoreCase(DefaultValues.stringFalse)) {
            if (foregroundPackageName.length() > 0) {
               AppUtils.savePreference(appContext, PreferenceKeys.lockPackageNameKey, foregroundPackageName);
               AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringTrue);
               if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("1")) {
                  if (AppUtils.getSavedThemePackage(appContext).equals("")) {
                     showDefaultPatternLock(foregroundPackageName);
                  } else if (AppUtils.isPackageInstalled(appContext, AppUtils.getSavedThemePackage(appContext))) {
                     showThemePatternLock(foregroundPackageName, AppUtils.getSavedThemePackage(appContext));
                  } else {
                     showDefaultPatternLock(foregroundPackageName);
                  }
               } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("0")) {
                  showPinLock(foregroundPackageName);
               } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("2")) {
                  showPasswordLock(foregroundPackageName);
               } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("3")) {
                  showPictureLock(foregroundPackageName);
               } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("4")) {
                  showPaintLock(foregroundPackageName);
               }
            }
         } else if (lockedPackages.contains("com.android.settings.DeviceAdminAdd") && foregroundClassName.equals("com.android.settings.DeviceAdminAdd") && AppUtils.getStringPref(appContext, PreferenceKeys.nonRemovableAppLockKey, DefaultValues.stringZero).equals(DefaultValues.stringOne) && AppUtils.getStringPref(appContext, PreferenceKeys.adminLockKey, DefaultValues.stringFalse).equalsIgnoreCase(DefaultValues.stringFalse) && foregroundPackageName.length() > 0) {
            AppUtils.savePreference(appContext, PreferenceKeys.lockClassNameKey, foregroundClassName);
            AppUtils.savePreference(appContext, PreferenceKeys.adminLockKey, DefaultValues.stringTrue);
            if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("1")) {
               if (AppUtils.getSavedThemePackage(appContext).equals("")) {
                  showDefaultPatternLock("com.android.settings.DeviceAdminAdd");
               } else if (AppUtils.isPackageInstalled(appContext, AppUtils.getSavedThemePackage(appContext))) {
                  showThemePatternLock("com.android.settings.DeviceAdminAdd", AppUtils.getSavedThemePackage(appContext));
               } else {
                  showDefaultPatternLock("com.android.settings.DeviceAdminAdd");
               }
            } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("0")) {
               showPinLock(foregroundPackageName);
            } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("2")) {
               showPasswordLock(foregroundPackageName);
            } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("3")) {
               showPictureLock(foregroundPackageName);
            } else if (AppUtils.getStringPref(appContext, PreferenceKeys.lockTypeKey, "1").equals("4")) {
               showPaintLock(foregroundPackageName);
            }
         }
      }
   }

   /**
    * Keeps the in-memory list in step with one add or delete. Adding does not check for an
    * existing entry, and remove drops only the first match, so a name added twice needs two
    * deletions to leave the list.
    */
   public static void updateLockedList(String packageName, boolean fromDelete) {
      if (fromDelete) {
         if (lockedPackages.contains(packageName)) {
            lockedPackages.remove(packageName);
         }
      } else {
         lockedPackages.add(packageName);
      }
   }

   /**
    * Posts code 12 to remove the paint view. Like every hide method, it first removes any pending
    * message with the same code, and the zero delay queues it at once on the lock handler's
    * thread.
    */
   public static void hidePaintLock() {
      try{
         Message message = new Message();
         message.what = 12;
         lockHandler.removeMessages(12);
         lockHandler.sendMessageDelayed(message, 0);
      }catch(Exception e){
         e.printStackTrace();
      }
   }

   /**
    * Picture version of the show flow; it builds or refreshes a PictureLockView and posts code 9.
    */
   public static void showPictureLock(String foregroundPackageName) {
      try {

            paintView = null;
            passwordView = null;
            defaultPatternView = null;
            themePatternView = null;
            pinView = null;
            if (pictureView != null) {
               if (!pictureView.getThemePackage().equals(AppUtils.getSavedThemePackage(appContext))) {
                  pictureView = null;
               } else if (pictureView.isBackgroundChanged()) {
                  AppUtils.savePreference(appContext, PreferenceKeys.backgroundThemeChangePerfectKey, false);
                  pictureView = null;
               } else {
                  pictureView.refresh(serviceInstance, foregroundPackageName, AppLockService.appContext, true, null);
               }
            }
            if (pictureView == null) {
               pictureView = new PictureLockView(serviceInstance, foregroundPackageName, appContext, true, null);
            }
            if (!foregroundPackageName.contains("com.android.systemui")) {
               if (AppUtils.getSavedThemePackage(appContext).length() > 0) {
                  AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Picture", AppUtils.getAppLabel(appContext, AppUtils.getSavedThemePackage(appContext)));
               } else {
                  AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Picture", "Default");
               }
               Message routerMessage = new Message();
               routerMessage.what = 9;
               lockHandler.removeMessages(9);
               lockHandler.sendMessage(routerMessage);
            }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Theme pattern version of the show flow. It also takes the theme package, which both the
    * constructor and refresh receive, passes false where the other views get true, and posts code
    * 2.
    */
   public static void showThemePatternLock(String foregroundPackageName, String themePackageName) {
      try {
         paintView = null;
         pictureView = null;
         passwordView = null;
         defaultPatternView = null;
         pinView = null;
         if (themePatternView != null) {
            if (!themePatternView.getThemePackage().equals(AppUtils.getSavedThemePackage(appContext))) {
               themePatternView = null;
            } else if (themePatternView.isBackgroundChanged()) {
               AppUtils.savePreference(appContext, PreferenceKeys.backgroundThemeChangePerfectKey, false);
               themePatternView = null;
            } else {
               themePatternView.refresh(serviceInstance, foregroundPackageName, themePackageName, AppLockService.appContext, false, null);
            }
         }
         if (themePatternView == null) {
            themePatternView = new ThemePatternLockView(serviceInstance, foregroundPackageName, themePackageName, appContext, false, null);
         }
         if (!foregroundPackageName.contains("com.android.systemui")) {
            if (AppUtils.getSavedThemePackage(appContext).length() > 0) {
               AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Pattern", AppUtils.getAppLabel(appContext, AppUtils.getSavedThemePackage(appContext)));
            } else {
               AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Pattern", "Default");
            }
            Message routerMessage = new Message();
            routerMessage.what = 2;
            lockHandler.removeMessages(2);
            lockHandler.sendMessage(routerMessage);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Posts code 10 to remove the picture view.
    */
   public static void hidePictureLock() {
      try{
         Message message = new Message();
         message.what = 10;
         lockHandler.removeMessages(10);
         lockHandler.sendMessageDelayed(message, 0);
      }catch(Exception e){
         e.printStackTrace();
      }
   }

   /**
    * Password version of the show flow, posting code 7; removing it with code 8 also hides the
    * soft keyboard.
    */
   public static void showPasswordLock(String foregroundPackageName) {
      try {
         paintView = null;
         pictureView = null;
         defaultPatternView = null;
         themePatternView = null;
         pinView = null;
         if (passwordView != null) {
            if (!passwordView.getThemePackage().equals(AppUtils.getSavedThemePackage(appContext))) {
               passwordView = null;
            } else if (passwordView.isBackgroundChanged()) {
               AppUtils.savePreference(appContext, PreferenceKeys.backgroundThemeChangePerfectKey, false);
               passwordView = null;
            } else {
               passwordView.refresh(serviceInstance, foregroundPackageName, appContext, true, null);
            }
         }
         if (passwordView == null) {
            passwordView = new PasswordLockView(serviceInstance, foregroundPackageName, appContext, true, null);
         }
         if (!foregroundPackageName.contains("com.android.systemui")) {
            if (AppUtils.getSavedThemePackage(appContext).length() > 0) {
               AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Password", AppUtils.getAppLabel(appContext, AppUtils.getSavedThemePackage(appContext)));
            } else {
               AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Password", "Default");
            }
            Message routerMessage = new Message();
            routerMessage.what = 7;
            lockHandler.removeMessages(7);
            lockHandler.sendMessage(routerMessage);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Posts code 8 to remove the password view.
    */
   public static void hidePasswordLock() {
      try{
         Message message = new Message();
         message.what = 8;
         lockHandler.removeMessages(8);
         lockHandler.sendMessageDelayed(message, 0);
      }catch(Exception e){
         e.printStackTrace();
      }
   }

   /**
    * PIN version of the show flow, posting code 3.
    */
   public static void showPinLock(String foregroundPackageName) {
      try {
         paintView = null;
         pictureView = null;
         passwordView = null;
         defaultPatternView = null;
         themePatternView = null;
         if (pinView != null) {
            if (!pinView.getThemePackage().equals(AppUtils.getSavedThemePackage(appContext))) {
               pinView = null;
            } else if (pinView.isBackgroundChanged()) {
               AppUtils.savePreference(appContext, PreferenceKeys.backgroundThemeChangePerfectKey, false);
               pinView = null;
            } else {
               pinView.refresh(serviceInstance, foregroundPackageName, appContext, true, null);
            }
         }
         if (pinView == null) {
            pinView = new PinLockView(serviceInstance, foregroundPackageName, appContext, true, null);
         }
         if (!foregroundPackageName.contains("com.android.systemui")) {
            if (AppUtils.getSavedThemePackage(appContext).length() > 0) {
               AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Pin", AppUtils.getAppLabel(appContext, AppUtils.getSavedThemePackage(appContext)));
            } else {
               AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Pin", "Default");
            }
            Message routerMessage = new Message();
            routerMessage.what = 3;
            lockHandler.removeMessages(3);
            lockHandler.sendMessage(routerMessage);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Posts code 4 to remove the PIN view.
    */
   public static void hidePinLock() {
      try{
         Message message = new Message();
         message.what = 4;
         lockHandler.removeMessages(4);
         lockHandler.sendMessageDelayed(message, 0);
      }catch(Exception e){
         e.printStackTrace();
      }
   }

   /**
    * Default pattern version of the show flow, posting code 1. It is also the fallback when the
    * saved theme package is empty or no longer installed.
    */
   public static void showDefaultPatternLock(String foregroundPackageName) {
      try {
         paintView = null;
         pictureView = null;
         passwordView = null;
         themePatternView = null;
         pinView = null;
         if (defaultPatternView != null) {
            if (!defaultPatternView.getThemePackage().equals(AppUtils.getSavedThemePackage(appContext))) {
               defaultPatternView = null;
            } else if (defaultPatternView.isBackgroundChanged()) {
               AppUtils.savePreference(appContext, PreferenceKeys.backgroundThemeChangePerfectKey, false);
               defaultPatternView = null;
            } else {
               defaultPatternView.refresh(serviceInstance, foregroundPackageName, appContext, true, null);
            }
         }
         if (defaultPatternView == null) {
            defaultPatternView = new DefaultPatternLockView(serviceInstance, foregroundPackageName, appContext, true, null);
         }
         if (!foregroundPackageName.contains("com.android.systemui")) {
            if (AppUtils.getSavedThemePackage(appContext).length() > 0) {
               AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Pattern", AppUtils.getAppLabel(appContext, AppUtils.getSavedThemePackage(appContext)));
            } else {
               AppHelper.trackWithParams(appContext, appContext.getString(R.string.UnLock_App), "Pattern", "Default");
            }
            Message routerMessage = new Message();
            routerMessage.what = 1;
            lockHandler.removeMessages(1);
            lockHandler.sendMessage(routerMessage);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Posts code 5 to remove the theme pattern view.
    */
   public static void hideThemePatternLock() {
      try{
         Message message = new Message();
         message.what = 5;
         lockHandler.removeMessages(5);
         lockHandler.sendMessageDelayed(message, 0);
      }catch(Exception e){
         e.printStackTrace();
      }
   }

   /**
    * Posts code 6 to remove the default pattern view.
    */
   public static void hideDefaultPatternLock() {
      try{
         Message message = new Message();
         message.what = 6;
         lockHandler.removeMessages(6);
         lockHandler.sendMessageDelayed(message, 0);
      }catch(Exception e){
         e.printStackTrace();
      }
   }



   /**
    * Drops every temporary unlock at once, so each locked app asks again on its next launch.
    */
   public static void clearTempUnlocks() {
      tempUnlockTimes.clear();
   }

   /**
    * On Lollipop and later, adds the system settings package once whenever at least one package is
    * locked, so settings is guarded alongside the chosen apps. loadLockedPackages calls it after
    * each database load.
    */
   public static void ensureSettingsLocked() {
      if (lockedPackages.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         if (!lockedPackages.contains("com.android.settings")) {
            lockedPackages.add("com.android.settings");
         }
      } else if (lockedPackages.size() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !lockedPackages.contains("com.android.settings")) {
         lockedPackages.remove("com.android.settings");
      }
   }

   /**
    * Removes every pending poll message and callback; no further tick runs until
    * startForegroundPoll is called again.
    */
   public static void cancelForegroundPoll() {
      if (pollHandler != null) {
         pollHandler.removeCallbacksAndMessages(null);
      }
   }

   /**
    * Starts the foreground check on the main looper: the first tick after 350 ms, then one every
    * 200 ms. Each tick refreshes whether the accessibility service is running and checks the
    * foreground app. It reschedules only while the lock service is enabled and the accessibility
    * service is not running; if either condition fails, the loop stops after that tick. Example:
    * enabled with no accessibility service gives ticks at about 350, 550 and 750 ms, and so on.
    */
   public static void startForegroundPoll() {
      if (appContext != null) {
         pollHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
               if (message.what == 1) {
                  accessibilityEnabled = AppUtils.isServiceRunning(appContext, MyAccessibilityService.class);
                  checkForegroundApp();
                  Message message2 = new Message();
                  message2.what = 1;
                  if (!AppUtils.isLockServiceEnabled(appContext)) {
                     pollHandler.removeCallbacksAndMessages(null);
                  } else if (!accessibilityEnabled) {
                     pollHandler.sendMessageDelayed(message2, 200);
                  } else {
                     pollHandler.removeCallbacksAndMessages(null);
                  }
               }
            }
         };
         Message message = new Message();
         message.what = 1;
         pollHandler.removeCallbacksAndMessages(null);
         pollHandler.sendMessageDelayed(message, 350);
      }
   }


   /**
    * Restores deadlines saved by saveTempUnlocks, but only into an empty map, so live entries are
    * never overwritten. Entries whose value is not later than now are skipped:
    * [{"key":"a","value":now+60000},{"key":"b","value":now}] restores only a. The stored string is
    * cleared afterwards whether parsing succeeded or not, so a malformed value is read at most
    * once.
    */
   private void loadTempUnlocks() {
      if (tempUnlockTimes != null && tempUnlockTimes.size() <= 0) {
         tempUnlockTimes.clear();
         String stored = AppUtils.getStringPref(appContext, PreferenceKeys.storeBriefKey, "");
         if (stored.length() > 0) {
            try {
               long now = System.currentTimeMillis();
               JSONArray jr = new JSONArray(stored);
               int len = jr.length();
               for (int i = 0; i < len; i++) {
                  JSONObject jo = jr.getJSONObject(i);
                  // optLong gives 0 for a missing value, which is never later than now, so that
                  // entry is skipped.
                  long t = jo.optLong("value");
                  if (t > now) {
                     tempUnlockTimes.put(jo.optString("key"), t);
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         AppUtils.savePreference(appContext, PreferenceKeys.storeBriefKey, "");
      }
   }

   /**
    * Writes the map as a JSON array of key/value objects under storeBriefKey. With an empty map
    * nothing is written, which leaves the empty string that loadTempUnlocks stored. Expired
    * entries are written too; loadTempUnlocks filters them out on the next start.
    */
   private void saveTempUnlocks() {
      if (tempUnlockTimes != null && tempUnlockTimes.size() > 0) {
         JSONArray ja = new JSONArray();
         for (Map.Entry<String, Long> tempUnlockTime : tempUnlockTimes.entrySet()) {
            try {
               JSONObject jo = new JSONObject();
               jo.put("key", tempUnlockTime.getKey());
               jo.put("value", tempUnlockTime.getValue());
               ja.put(jo);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         if (ja.length() > 0) {
            AppUtils.savePreference(appContext, PreferenceKeys.storeBriefKey, ja.toString());
         } else {
            AppUtils.savePreference(appContext, PreferenceKeys.storeBriefKey, "");
         }
      }
   }

   /**
    * Schedules an interstitial ad 5000 ms later when all of these hold, in order: ads are due,
    * battery optimisation is off, the ad protector is disabled, the network is connected and the
    * process_for_next_add preference (true when unset) allows it. The ad counter is incremented
    * before canShowInterstitialAd is checked, so each call that passes the first five checks is
    * counted even when no ad follows.
    */
   public void maybeShowInterstitial(final Context context) {
      try {
         if (AppUtils.shouldShowAd(context)) {
            if (!AppUtils.isBatteryOptimizeOn(context)) {
               if (AppUtils.isAdProtectorDisabled(context)) {
                  if (AppUtils.isNetworkConnected(context)) {
                     if (AppUtils.getBooleanPref(context, "process_for_next_add", true)) {
                        AppUtils.incrementAdCounter(context);
                        if (AppUtils.canShowInterstitialAd(context)) {
                           // Bound to the calling thread's looper, so the caller must be on a
                           // thread that has one.
                           Handler handler = new Handler();
                           handler.postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                 // Launched from a service context, which requires NEW_TASK.
                                 // CLEAR_TASK, EXCLUDE_FROM_RECENTS and NO_ANIMATION start it in a
                                 // fresh task, keep it off the recents list and skip the
                                 // transition.
                                 startActivity(new Intent(context, AdmobInterstitialActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                              }
                           }, 5000);
                        }
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Starts or restarts a temporary unlock whose deadline is briefTimeKey milliseconds (0 when
    * unset) after now. Example: with 30000 stored and the current time T, the entry becomes T +
    * 30000, and handlePackageLaunch lets the package through until then. Any earlier deadline for
    * the same name is replaced.
    */
   public void markTempUnlock(String packageName) {
      try {
         if (tempUnlockTimes != null) {
            if (tempUnlockTimes.containsKey(packageName)) {
               tempUnlockTimes.remove(packageName);
            }
            // With the default of 0 the deadline is the current time, so the next check already
            // finds it passed and takes the expiry path in handlePackageLaunch.
            long briefMillis = AppUtils.getLongPref(appContext, PreferenceKeys.briefTimeKey, 0L);
            tempUnlockTimes.put(packageName, briefMillis + System.currentTimeMillis());
         }
      } catch (Exception e2) {
         e2.printStackTrace();
      }
   }

   /**
    * Rebuilds the locked list from the local_lock_app_list table, one entry per row from its
    * package-name column, then applies ensureSettingsLocked. The list is cleared before the query,
    * so a query that throws partway leaves only the rows read so far and skips
    * ensureSettingsLocked. The cursor is closed on both the success and the failure path.
    */
   public void loadLockedPackages() {
      try {
         if (lockedPackages == null) {
            lockedPackages = new ArrayList<>();
         }
         lockedPackages.clear();
         LockDatabase db = new LockDatabase(appContext);
         db.open();
         Cursor c = null;
         try {
            c = db.query("local_lock_app_list");
            if (c != null && c.getCount() > 0) {
               String pname;
               while (c.moveToNext()) {
                  pname = c.getString(c.getColumnIndex(DbColumns.packageNameColumn));
                  ErrorLogger.logError("pname", "pname " + pname);
                  lockedPackages.add(pname);
               }
            }
            if (c != null) c.close();
            // Runs after the rows are loaded, so it sees whether any package is locked.
            ensureSettingsLocked();
         } catch (Exception e2) {
            e2.printStackTrace();
            if (c != null) c.close();
         }
         db.close();
      } catch (SQLException e3) {
         e3.printStackTrace();
      }
   }

   /**
    * Binding is not supported: onBind returns null.
    */
   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   /**
    * Order matters here: serviceInstance and appContext are set first because every later step,
    * and every static method, reads them.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      try{
         ErrorLogger.logError(logTag, "onCreate");
         serviceInstance = this;
         accessibilityEnabled = false;
         appContext = this;

         // The package and screen receivers are registered through AppUtils and removed in
         // onDestroy through unregisterReceivers.
         AppUtils.registerPackageReceiver(this);

         AppUtils.registerScreenReceiver(this);
         // Each dynamic receiver is registered in its own try, so a failure in one does not stop
         // the others.
         try {
            systemDialogReceiver = new SystemDialogReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            appContext.registerReceiver(systemDialogReceiver, filter);
         } catch (Exception e3) {
            e3.printStackTrace();
         }
         try {
            packageListReceiver = new PackageListReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("updatePackageList");
            // Only senders that hold the app's broadcast permission can trigger a list reload.
            appContext.registerReceiver(packageListReceiver, filter, AppConfig.PERMISSION_APP_BROADCAST, null);
         } catch (Exception e3) {
            e3.printStackTrace();
         }
         try {
            adReceiver = new AdReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ShowAd");
            appContext.registerReceiver(adReceiver, filter, AppConfig.PERMISSION_APP_BROADCAST, null);
         } catch (Exception e3) {
            e3.printStackTrace();
         }

         loadLockedPackages();
         // The saved lock state is reset after loading, so a holder left from a previous run
         // cannot block the first lock.
         AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse);
         AppUtils.savePreference(appContext, PreferenceKeys.adminLockKey, DefaultValues.stringFalse);
         AppUtils.savePreference(appContext, PreferenceKeys.lockPackageNameKey, "");
         // Restores the deadlines that the last onDestroy saved.
         loadTempUnlocks();
         // When the sleep setting disabled the service, polling stays off.
         if (!AppUtils.getBooleanPref(appContext, PreferenceKeys.serviceDisableBySleepKey, false)) {
            startForegroundPoll();
         }
      }catch(Exception e){
         e.printStackTrace();
      }
   }

   /**
    * Stops polling, saves temporary unlocks and unregisters receivers. saveTempUnlocks must run
    * before the map is cleared, or nothing would be written.
    */
   @Override
   public void onDestroy() {
      ErrorLogger.logError("onDestroy", "onDestroy");
      cancelForegroundPoll();
      lockedPackages.clear();
      saveTempUnlocks();
      tempUnlockTimes.clear();
      try {
         // All three unregister calls share one try, so an exception from an earlier call skips
         // the later ones.
         appContext.unregisterReceiver(systemDialogReceiver);
         appContext.unregisterReceiver(packageListReceiver);
         if(adReceiver != null){
            appContext.unregisterReceiver(adReceiver);
         }
      } catch (Exception e3) {
         e3.printStackTrace();
      }
      AppUtils.unregisterReceivers(this);
      // While the lock service is still enabled and was not disabled by sleep, starts LockActivity
      // in a fresh task, with this app's package name in the "pkg" extra.
      if (AppUtils.isLockServiceEnabled(appContext) && !AppUtils.getBooleanPref(appContext, PreferenceKeys.serviceDisableBySleepKey, false)) {
         startActivity(new Intent(appContext, LockActivity.class).putExtra("pkg", appContext.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
      }
      super.onDestroy();
   }

   @Override
   public void onStart(Intent intent, int startid) {
      super.onStart(intent, startid);
   }

   /**
    * START_STICKY asks the system to recreate the service after it kills it; onCreate then reloads
    * the list and the saved deadlines.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags, startId);
      ErrorLogger.logError("onStartCommand", "onStartCommand");
      return START_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
   }

   @Override
   public boolean onUnbind(Intent intent) {
      return super.onUnbind(intent);
   }

   /**
    * Handles the ShowAd broadcast, which needs the app's broadcast permission. It clears the lock
    * holder and the admin lock, and removes every overlay.
    */
   private class AdReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         ErrorLogger.logError("ShowAd", "ShowAd Remove");
         AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse);
         AppUtils.savePreference(appContext, PreferenceKeys.adminLockKey, DefaultValues.stringFalse);
         AppUtils.savePreference(appContext, PreferenceKeys.lockPackageNameKey, "");
         hideDefaultPatternLock();
         hidePinLock();
         hideThemePatternLock();
         hidePasswordLock();
         hidePictureLock();
         hidePaintLock();
      }
   }

   /**
    * Reloads the locked list from the database when the updatePackageList broadcast arrives.
    */
   private class PackageListReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         loadLockedPackages();
      }

   }

   /**
    * Reacts to close-system-dialogs broadcasts whose reason is "homekey" or "recentapps".
    * Broadcasts without a reason, or with any other reason, are ignored.
    */
   private class SystemDialogReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, Intent intent) {
         if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            if (intent.hasExtra("reason")) {
               final String reason = intent.getStringExtra("reason");
               if (reason != null) {
                  // Acts 250 ms later on the receiver's thread. Both reasons do the same thing:
                  // reset the lock state, remove every overlay and broadcast
                  // removeadmobinterstitialview. The next launch of a locked app therefore locks
                  // again.
                  Handler handler = new Handler();
                  handler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        ErrorLogger.logError("ApplockService", "CloseSystemDialog with onReceive ");
                        if (reason.equals("homekey")) {

                           AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse);
                           AppUtils.savePreference(context, PreferenceKeys.adminLockKey, DefaultValues.stringFalse);
                           AppUtils.savePreference(appContext, PreferenceKeys.lockPackageNameKey, "");
                           hideDefaultPatternLock();
                           hidePinLock();
                           hidePasswordLock();
                           hideThemePatternLock();
                           hidePictureLock();
                           hidePaintLock();
                           // Sent with the app's broadcast permission, so only receivers that hold
                           // it get the broadcast.
                           sendBroadcast(new Intent("removeadmobinterstitialview"), AppConfig.PERMISSION_APP_BROADCAST);
                        } else if (reason.equals("recentapps")) {
                           AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse);
                           AppUtils.savePreference(context, PreferenceKeys.adminLockKey, DefaultValues.stringFalse);
                           AppUtils.savePreference(appContext, PreferenceKeys.lockPackageNameKey, "");
                           hideDefaultPatternLock();
                           hidePinLock();
                           hideThemePatternLock();
                           hidePasswordLock();
                           hidePictureLock();
                           hidePaintLock();
                           sendBroadcast(new Intent("removeadmobinterstitialview"), AppConfig.PERMISSION_APP_BROADCAST);
                        }
                     }
                  }, 250);
               }
            }
         }
      }
   }

}
