package com.app.receiver;

import static com.ixnotix.applock.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.TextView;
import com.app.common.PreferenceKeys;
import com.app.intrudersphoto.FoolView;
import com.app.patternlockview.DefaultPatternLockView;
import com.ixnotix.applock.DashboardActivity;
import com.ixnotix.applock.LockActivity;
import com.ixnotix.applock.NewInstallAppLockDialogActivity;
import com.ixnotix.applock.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private static final String LOCKED = "com.example.locked";
    private static final String OTHER = "com.example.other";
    private static final int[] SECRET = {0, 1, 2, 5};
    private static final int[] WRONG = {0, 3, 6, 7};

    private Application app;
    private ServiceController<AppLockService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs().edit().putBoolean(PreferenceKeys.patternSetKey, true)
                .putString(PreferenceKeys.setPatternKey,
                        "[(row=0,clmn=0), (row=0,clmn=1), (row=0,clmn=2), (row=1,clmn=2)]").commit();
        install(LOCKED, "Locked", true);
        install(OTHER, "Other", true);
        lockInDb(LOCKED);
        // each test is a new process: drop the window manager the service kept from an earlier test's context
        ReflectionHelpers.setStaticField(AppLockService.class, "windowManager", null);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private void startService() {
        service = Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
        idle();
    }

    private void bringToFront(String pkg) {
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() <= now) {
            Thread.onSpinWait();
        }
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        usage.addEvent(pkg, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        idleFor(500);
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T overlay(Class<T> type) {
        for (View v : overlays()) {
            if (type.isInstance(v)) {
                return (T) v;
            }
        }
        return null;
    }

    private DefaultPatternLockView lockShown() {
        return overlay(DefaultPatternLockView.class);
    }

    private void draw(int... cells) {
        drawPattern(lockShown().findViewById(R.id.pl_pattern_pass), cells);
        idleFor(300);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private AccessibilityEvent windowEvent(String pkg, String cls) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(cls);
        return e;
    }

    private void runningServices(Class<?>... classes) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> c : classes) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, c);
            list.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(list);
    }

    private String nextStartedServiceClass() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void lockedAppInFrontIsCoveredUntilTheRightPattern() throws Exception {
        startService();
        bringToFront(OTHER);
        assertNull(lockShown());

        bringToFront(LOCKED);
        DefaultPatternLockView lock = lockShown();
        assertNotNull(lock);
        assertEquals("Locked", ((TextView) lock.findViewById(R.id.txtappname)).getText().toString());
        assertEquals(LOCKED, prefs().getString(PreferenceKeys.lockPackageNameKey, ""));
        otherApp().sendBroadcast(new Intent("ShowAd"));
        idle();
        assertNotNull("another app's broadcast leaves the lock", lockShown());

        draw(SECRET);
        assertNull(lockShown());
        idleFor(2000);
        assertNull("stays unlocked while the app is in front", lockShown());
    }

    @Test
    public void maskTurnedOnWhileALockIsKeptShowsOnItsNextUse() {
        android.content.pm.PackageInfo theme = new android.content.pm.PackageInfo();
        theme.packageName = "com.ixnotix.applock.theme.globe";
        shadowOf(app.getPackageManager()).installPackage(theme);
        shadowOf(app.getPackageManager()).setApplicationIcon(LOCKED, new android.graphics.drawable.ColorDrawable());
        startService();
        for (String type : new String[] {"1", "0", "2", "4", "theme"}) {
            broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            prefs().edit().putString(PreferenceKeys.lockTypeKey, type.equals("theme") ? "1" : type)
                    .putString(PreferenceKeys.themePackageNameKey, type.equals("theme") ? theme.packageName : "")
                    .putString(PreferenceKeys.maskKey, "0").commit();
            bringToFront(LOCKED);
            broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            prefs().edit().putString(PreferenceKeys.maskKey, "1").putString(PreferenceKeys.maskFunScreenKey, "1").commit();
            bringToFront(LOCKED);
            View mask = overlays().get(overlays().size() - 1).findViewById(R.id.lnrmask);
            assertNotNull(type, mask);
            assertEquals(type, View.VISIBLE, mask.getVisibility());
        }
    }

    @Test
    public void unlockLastsUntilAnotherAppOrForTheBriefExitTime() throws InterruptedException {
        startService();
        bringToFront(LOCKED);
        draw(SECRET);
        bringToFront(OTHER);
        bringToFront(LOCKED);
        assertNotNull("no brief exit: locks again after another app", lockShown());

        prefs().edit().putLong(PreferenceKeys.briefTimeKey, 15000).commit();
        draw(SECRET);
        bringToFront(OTHER);
        bringToFront(LOCKED);
        assertNull("back within the brief exit time", lockShown());
        Thread.sleep(15000);
        bringToFront(OTHER);
        bringToFront(LOCKED);
        assertNotNull("brief exit time over", lockShown());
    }

    @Test
    public void wrongPatternsTakeIntruderPhotoOrShowFoolViewAtTheThreshold() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        prefs().edit().putString(PreferenceKeys.wrongAttemptCountKey, "2")
                .putString(PreferenceKeys.photoCaptureIntrudersOnOffKey, "1").commit();
        startService();
        bringToFront(LOCKED);
        draw(WRONG);
        assertNull(overlay(SurfaceView.class));
        assertNotNull(lockShown());
        draw(WRONG);
        assertNotNull("intruder photo preview", overlay(SurfaceView.class));

        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        prefs().edit().putString(PreferenceKeys.photoCaptureIntrudersOnOffKey, "0")
                .putString(PreferenceKeys.foolSnooperOnOffKey, "1")
                .putString(PreferenceKeys.foolSnooperScreenKey, "1").commit();
        bringToFront(LOCKED);
        draw(WRONG);
        assertNull(overlay(FoolView.class));
        draw(WRONG);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNull(lockShown());
        assertNotNull("fool view", overlay(FoolView.class));
    }

    @Test
    public void homeOrRecentsHidesTheLock() {
        runningServices(AppLockService.class, MyAccessibilityService.class);
        startService();
        MyAccessibilityService accessibility = Robolectric.buildService(MyAccessibilityService.class).create().get();
        for (String reason : new String[] {"homekey", "recentapps"}) {
            accessibility.onAccessibilityEvent(windowEvent(LOCKED, LOCKED + ".Main"));
            idle();
            assertNotNull(lockShown());
            broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            idleFor(300);
            assertNull(reason, lockShown());
            assertEquals("false", prefs().getString(PreferenceKeys.lockKey, ""));
            assertEquals("", prefs().getString(PreferenceKeys.lockPackageNameKey, "x"));
        }
    }

    @Test
    public void accessibilityServiceDrivesTheLockInsteadOfPolling() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        dashboard.findViewById(R.id.lnrpowersavemode).performClick();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(StepWindowService.class.getName(), nextStartedServiceClass());
        Robolectric.buildService(StepWindowService.class).create().startCommand(0, 1);
        View guide = overlays().get(overlays().size() - 1);
        guide.performClick();
        assertFalse(overlays().contains(guide));

        startService();
        runningServices(AppLockService.class, MyAccessibilityService.class);
        MyAccessibilityService accessibility = Robolectric.buildService(MyAccessibilityService.class).create().get();
        accessibility.onServiceConnected();
        idleFor(500);
        assertTrue(prefs().getBoolean(PreferenceKeys.batteryOptimizeKey, false));
        assertTrue(dashboard.findViewById(R.id.imgdescrease).isSelected());

        bringToFront(LOCKED);
        assertNull("polling stopped", lockShown());
        accessibility.onAccessibilityEvent(windowEvent(LOCKED, LOCKED + ".Main"));
        idle();
        assertNotNull(lockShown());
    }

    @Test
    public void screenOffRelocksWhenRelockIsOn() {
        prefs().edit().putLong(PreferenceKeys.briefTimeKey, 60000).commit();
        startService();
        bringToFront(LOCKED);
        draw(SECRET);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        bringToFront(LOCKED);
        assertNotNull(lockShown());

        prefs().edit().putString(PreferenceKeys.relockAppAfterScreenKey, "0").commit();
        draw(SECRET);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        bringToFront(LOCKED);
        assertNull(lockShown());
    }

    @Test
    public void newlyInstalledAppPromptsAndOkLocksIt() {
        startService();
        install("com.example.fresh", "Fresh", true);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh")));
        idleFor(1100);
        Intent prompt = nextStarted(NewInstallAppLockDialogActivity.class);
        NewInstallAppLockDialogActivity activity =
                Robolectric.buildActivity(NewInstallAppLockDialogActivity.class, prompt).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.txtcontent)).getText().toString().contains("Fresh"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(lockedRows().contains("com.example.fresh"));
        assertTrue(AppLockService.lockedPackages.contains("com.example.fresh"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newAppPromptRules() {
        startService();
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + LOCKED)));
        idleFor(1100);
        assertNull("already locked", shadowOf(app).getNextStartedActivity());

        install("com.example.fresh", "Fresh", true);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh")));
        idleFor(1100);
        Robolectric.buildActivity(NewInstallAppLockDialogActivity.class,
                nextStarted(NewInstallAppLockDialogActivity.class)).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.chk_dont_ask_again)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("0", prefs().getString(PreferenceKeys.lockNewAppKey, ""));
        assertFalse(lockedRows().contains("com.example.fresh"));

        install("com.example.later", "Later", true);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.later")));
        idleFor(1100);
        assertNull("don't ask again", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void uninstalledAppLeavesTheLockList() {
        startService();
        shadowOf(app.getPackageManager()).deletePackage(LOCKED);
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + LOCKED)));
        assertFalse(lockedRows().contains(LOCKED));
        assertFalse(AppLockService.lockedPackages.contains(LOCKED));
    }

    @Test
    public void deviceAdminLocksItsSettingsScreenAndFollowsTheSwitch() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        startService();
        ComponentName admin = new ComponentName(app, DeviceAdmin.class);
        broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        assertTrue(lockedRows().contains("com.android.settings.DeviceAdminAdd"));
        assertEquals("1", prefs().getString(PreferenceKeys.nonRemovableAppLockKey, ""));
        assertTrue(dashboard.findViewById(R.id.imgnonremovableapp).isSelected());

        MyAccessibilityService accessibility = Robolectric.buildService(MyAccessibilityService.class).create().get();
        accessibility.onAccessibilityEvent(windowEvent("com.android.settings", "com.android.settings.DeviceAdminAdd"));
        idle();
        assertNotNull(lockShown());

        broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        assertFalse(lockedRows().contains("com.android.settings.DeviceAdminAdd"));
        assertEquals("0", prefs().getString(PreferenceKeys.nonRemovableAppLockKey, ""));
        assertFalse(dashboard.findViewById(R.id.imgnonremovableapp).isSelected());
    }

    @Test
    public void preventUninstallLocksThePackageInstallers() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        startService();
        dashboard.findViewById(R.id.imgpreuninstall).performClick();
        assertTrue(lockedRows().containsAll(List.of("com.android.packageinstaller", "com.google.android.packageinstaller")));
        assertTrue(AppLockService.lockedPackages.contains("com.android.packageinstaller"));
        dashboard.findViewById(R.id.imgpreuninstall).performClick();
        assertFalse(lockedRows().contains("com.android.packageinstaller"));
        assertFalse(AppLockService.lockedPackages.contains("com.google.android.packageinstaller"));
    }

    @Test
    public void bootStartsTheServiceAndArmsTheWatchdog() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AppLockService.class.getName(), nextStartedServiceClass());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm watchdog = alarms.peekNextScheduledAlarm();
        assertEquals(10 * 60 * 1000, watchdog.getIntervalMs());

        prefs().edit().putString(PreferenceKeys.sleepModeKey, "1").putString(PreferenceKeys.toSleepModeKey, "06:00")
                .putBoolean(PreferenceKeys.serviceDisableBySleepKey, true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("sleeping", nextStartedServiceClass());
        assertEquals(2, alarms.getScheduledAlarms().size());

        prefs().edit().putBoolean(PreferenceKeys.serviceDisableBySleepKey, false)
                .putBoolean(PreferenceKeys.lockServiceKey, false).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("service off", nextStartedServiceClass());
    }

    @Test
    public void watchdogRestartsTheServiceOnlyWhenNotRunning() throws Exception {
        new Alarm().scheduleAlarm(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        assertEquals(AppLockService.class.getName(), nextStartedServiceClass());

        runningServices(AppLockService.class);
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        assertNull("running", nextStartedServiceClass());

        runningServices();
        prefs().edit().putBoolean(PreferenceKeys.serviceDisableBySleepKey, true).commit();
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        assertNull("sleeping", nextStartedServiceClass());
    }

    @Test
    public void destroyedServiceReopensTheOwnLockOnlyWhileEnabled() {
        startService();
        service.destroy();
        Intent lock = nextStarted(LockActivity.class);
        assertEquals(app.getPackageName(), lock.getStringExtra("pkg"));

        prefs().edit().putBoolean(PreferenceKeys.lockServiceKey, false).commit();
        startService();
        service.destroy();
        service = null;
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
