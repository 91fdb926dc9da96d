package com.ixnotix.applock;

import static com.ixnotix.applock.TestSupport.idle;
import static com.ixnotix.applock.TestSupport.idleFor;
import static com.ixnotix.applock.TestSupport.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;
import com.app.common.PreferenceKeys;
import com.app.gcm.MyFirebaseMessagingService;
import com.app.receiver.AppLockService;
import com.app.receiver.SleepModeAlarmService;
import com.google.firebase.messaging.RemoteMessage;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;

/** Sleep mode (jobs 37-39) and hiding the launcher icon with its re-entries (40-43). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = SleepAndHideIconTest.UpdateCurrentReplacesExtras.class)
public class SleepAndHideIconTest {
    /** As on a device, FLAG_UPDATE_CURRENT replaces the extras (Robolectric merges them). */
    @Implements(PendingIntent.class)
    public static class UpdateCurrentReplacesExtras extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            PendingIntent pi = ShadowPendingIntent.getBroadcast(context, requestCode, intent, flags);
            if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                shadowOf(pi).getSavedIntent().replaceExtras(intent);
            }
            return pi;
        }
    }

    private ActivityController<DashboardActivity> dashboard;
    private Intent sleepIntent;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void openDashboard(String from, String to) {
        prefs().edit().putString(PreferenceKeys.fromSleepModeKey, from).putString(PreferenceKeys.toSleepModeKey, to).commit();
        dashboard = Robolectric.buildActivity(DashboardActivity.class, new Intent(app(), DashboardActivity.class)).setup();
        idle();
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(app()).clearStartedServices();
    }

    private void clickGeneral(int id) {
        dashboard.get().getSupportFragmentManager().findFragmentByTag("android:switcher:2131689618:1").getView()
                .findViewById(id).performClick();
        idle();
    }

    private static ScheduledAlarm sleepAlarm(String extra, String time) {
        List<ScheduledAlarm> alarms = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (SleepModeAlarmService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.add(a);
            }
        }
        assertEquals(1, alarms.size());
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        at.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() < System.currentTimeMillis()) {
            at.add(Calendar.DATE, 1);
        }
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(shadowOf(alarm.operation).getSavedIntent().hasExtra(extra));
        return alarm;
    }

    private static void deliver(String extra) {
        app().sendBroadcast(new Intent(app(), SleepModeAlarmService.class).putExtra(extra, extra));
        idle();
    }

    private static void assertLockOpened(Intent started) {
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(app().getPackageName(), started.getStringExtra("pkg"));
    }

    private static void assertNotified(int id, int text) {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        assertEquals(app().getString(text), n.extras.getString(Notification.EXTRA_TEXT));
        assertLockOpened(shadowOf(n.contentIntent).getSavedIntent());
    }

    private static void assertService(Intent intent) {
        assertEquals(AppLockService.class.getName(), intent.getComponent().getClassName());
    }

    private static boolean sleepPaused() {
        return prefs().getBoolean(PreferenceKeys.serviceDisableBySleepKey, false);
    }

    @Test
    public void generalToggleInsideTheWindowStopsTheServiceAndOffRestartsIt() {
        openDashboard("00:00", "23:59");
        clickGeneral(R.id.imgsleep);
        assertEquals("1", prefs().getString(PreferenceKeys.sleepModeKey, null));
        assertTrue(sleepPaused());
        assertService(shadowOf(app()).getNextStoppedService());
        assertNotified(0, R.string.sleep_deactivate);
        sleepAlarm("To", "23:59");

        shadowOf(app()).clearStartedServices();
        clickGeneral(R.id.imgsleep);
        assertEquals("0", prefs().getString(PreferenceKeys.sleepModeKey, null));
        assertFalse(sleepPaused());
        assertService(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void generalToggleBeforeASameDayWindowKeepsTheServiceUntilItStarts() {
        Calendar now = Calendar.getInstance();
        String nowTime = String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        now.add(Calendar.MINUTE, 2);
        String from = String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        org.junit.Assume.assumeTrue("window starts later today", from.compareTo(nowTime) > 0 && from.compareTo("23:59") < 0);
        openDashboard(from, "23:59");
        clickGeneral(R.id.imgsleep);
        assertEquals("1", prefs().getString(PreferenceKeys.sleepModeKey, null));
        assertFalse(sleepPaused());
        assertNull(shadowOf(app()).getNextStoppedService());
        sleepAlarm("From", from);
    }

    @Test
    public void alarmsStopAndRestartTheServiceInTurnOnlyWhileSleepModeIsOn() {
        openDashboard("00:00", "00:00");
        clickGeneral(R.id.imgsleep);
        assertFalse(sleepPaused());
        assertNull(shadowOf(app()).getNextStoppedService());
        ScheduledAlarm from = sleepAlarm("From", "00:00");
        prefs().edit().putString(PreferenceKeys.toSleepModeKey, "06:30").commit();

        shadowOf(app()).clearStartedServices();
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(from);
        idle();
        assertTrue(sleepPaused());
        assertService(shadowOf(app()).getNextStoppedService());
        assertNotified(0, R.string.sleep_deactivate);
        ScheduledAlarm to = sleepAlarm("To", "06:30");

        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(to);
        idle();
        assertFalse(sleepPaused());
        assertService(shadowOf(app()).getNextStartedService());
        assertNotified(1, R.string.sleep_activate);
        sleepAlarm("From", "00:00");

        deliver("To");
        assertNull(shadowOf(app()).getNextStartedService());
        prefs().edit().putBoolean(PreferenceKeys.lockServiceKey, false).commit();
        deliver("From");
        assertFalse(sleepPaused());
        prefs().edit().putBoolean(PreferenceKeys.lockServiceKey, true).putString(PreferenceKeys.sleepModeKey, "0").commit();
        deliver("From");
        assertFalse(sleepPaused());
        assertNull(shadowOf(app()).getNextStoppedService());
    }

    private SleepModeActivity openSleepMode() {
        clickGeneral(R.id.lnrsleepmode);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(dashboard.get()).getNextStartedActivityForResult();
        assertEquals(1010, started.requestCode);
        sleepIntent = started.intent;
        return Robolectric.buildActivity(SleepModeActivity.class, started.intent).setup().get();
    }

    private static void setTime(SleepModeActivity screen, int view, int hour, int minute) {
        screen.findViewById(view).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void ok(SleepModeActivity screen) {
        screen.findViewById(R.id.txtok).performClick();
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void assertWindow(String from, String to) {
        assertEquals(from, prefs().getString(PreferenceKeys.fromSleepModeKey, null));
        assertEquals(to, prefs().getString(PreferenceKeys.toSleepModeKey, null));
    }

    @Test
    public void sleepScreenSavesTheWindowAndDashboardFollowsTheResult() {
        openDashboard("00:01", "06:00");
        SleepModeActivity screen = openSleepMode();
        assertEquals("00:01", ((TextView) screen.findViewById(R.id.txtfromtime)).getText().toString());
        setTime(screen, R.id.txtfromtime, 23, 5);
        setTime(screen, R.id.imgtotime, 7, 30);
        ok(screen);
        assertTrue(screen.isFinishing());
        assertWindow("23:05", "07:30");
        assertEquals("1", prefs().getString(PreferenceKeys.sleepModeKey, null));

        shadowOf(app()).clearStartedServices();
        prefs().edit().putBoolean(PreferenceKeys.serviceDisableBySleepKey, true).commit();
        shadowOf(dashboard.get()).receiveResult(sleepIntent, 0, null);
        assertService(shadowOf(app()).getNextStoppedService());
        prefs().edit().putBoolean(PreferenceKeys.serviceDisableBySleepKey, false).commit();
        shadowOf(dashboard.get()).receiveResult(sleepIntent, 0, null);
        assertService(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void spanOverTwelveHoursAsksAndEqualTimesAreRefused() {
        openDashboard("00:01", "06:00");
        SleepModeActivity screen = openSleepMode();
        setTime(screen, R.id.txtfromtime, 8, 0);
        setTime(screen, R.id.txttotime, 21, 0);
        ok(screen);
        assertEquals(app().getString(R.string.more_than_12_hours_title),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        assertWindow("00:01", "06:00");
        ok(screen);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertWindow("08:00", "21:00");

        screen = openSleepMode();
        setTime(screen, R.id.txttotime, 8, 0);
        ok(screen);
        assertEquals(app().getString(R.string.both_time_same_title),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(screen.isFinishing());
        assertWindow("08:00", "21:00");
        setTime(screen, R.id.txtfromtime, 21, 0);
        ok(screen);
        assertTrue(screen.isFinishing());
        assertWindow("21:00", "08:00");
    }

    private static HideAppIconHelpActivity openHelp() {
        Intent intent = new Intent(app(), HideAppIconHelpActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        HideAppIconHelpActivity help = Robolectric.buildActivity(HideAppIconHelpActivity.class, intent).setup().get();
        idle();
        return help;
    }

    private static void assertLauncherEntry(boolean shown) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        assertEquals(shown ? 1 : 0, app().getPackageManager().queryIntentActivities(main, 0).size());
        assertEquals(shown ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), SplashActivity.class)));
        assertEquals(shown ? "0" : "1", prefs().getString(PreferenceKeys.hideAppKey, null));
    }

    private static String label(HideAppIconHelpActivity help, int id) {
        return ((TextView) help.findViewById(id)).getText().toString();
    }

    @Test
    public void hideAndUnhideTheLauncherEntry() {
        String hide = app().getString(R.string.hide_it_now);
        String unhide = app().getString(R.string.unhide_it_now);
        HideAppIconHelpActivity help = openHelp();
        assertEquals(hide, label(help, R.id.txtwebhide));
        help.findViewById(R.id.txtwebhide).performClick();
        assertLauncherEntry(false);
        assertEquals("updateHideApp", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        idleFor(6000);
        assertFalse(spinner.isShowing());
        assertEquals(unhide, label(help, R.id.txtwebhide));
        assertEquals(unhide, label(help, R.id.txtdialehide));

        help = openHelp();
        help.findViewById(R.id.txtdialehide).performClick();
        assertLauncherEntry(true);
        idleFor(6000);
        assertEquals(hide, label(help, R.id.txtwebhide));
    }

    @Test
    public void browserLinkOpensTheLockThroughLauncherActivity() {
        HideAppIconHelpActivity help = openHelp();
        help.findViewById(R.id.txtwebhide).performClick();
        help.findViewById(R.id.txtwebtry).performClick();
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://applock.ixnotix.com/open"), view.getData());
        ResolveInfo target = app().getPackageManager().resolveActivity(view, 0);
        assertEquals(LauncherActivity.class.getName(), target.activityInfo.name);
        assertNull(app().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://applock.ixnotix.com/other")), 0));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(view).setClassName(app(), target.activityInfo.name)).setup().get();
        assertLockOpened(shadowOf(app()).getNextStartedActivity());
        assertTrue(launcher.isFinishing());
    }

    /** The dialer's broadcast, delivered to the receivers the manifest filter matches (Robolectric drops its data). */
    private static void dial(String code) throws Exception {
        Intent secret = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code));
        for (ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(secret, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app(), secret);
        }
        idle();
    }

    @Test
    public void dialerCodeOpensTheLock() throws Exception {
        openHelp().findViewById(R.id.txtdialertry).performClick();
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:", dial.getDataString());
        dial("1234");
        assertNull(shadowOf(app()).getNextStartedActivity());
        dial("2775625");
        Intent lock = shadowOf(app()).getNextStartedActivity();
        assertLockOpened(lock);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, lock.getFlags() & flags);
    }

    @Test
    public void dialerTryWithoutADialerKeepsTheScreen() {
        HideAppIconHelpActivity help = openHelp();
        shadowOf(app()).checkActivities(true);
        help.findViewById(R.id.txtdialertry).performClick();
        assertFalse(help.isFinishing());
    }

    private static Intent pushTarget(int screen) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(
                Collections.singletonMap("message", "{\"screen\":" + screen + ",\"title\":\"New\",\"message\":\"Look\"}")));
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5000);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushWhileHiddenOpensTheLockButNotTheDisabledSplash() {
        openHelp().findViewById(R.id.txtwebhide).performClick();
        Intent lock = pushTarget(1);
        assertLockOpened(lock);
        assertEquals(LockActivity.class.getName(), app().getPackageManager().resolveActivity(lock, 0).activityInfo.name);
        Intent splash = pushTarget(0);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertNull(app().getPackageManager().resolveActivity(splash, 0));
    }
}
