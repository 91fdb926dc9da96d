package com.ixnotix.applock;

import static com.ixnotix.applock.TestSupport.app;
import static com.ixnotix.applock.TestSupport.idle;
import static com.ixnotix.applock.TestSupport.idleFor;
import static com.ixnotix.applock.TestSupport.nextStarted;
import static com.ixnotix.applock.TestSupport.prefs;
import static com.ixnotix.applock.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import com.app.Ad.AdmobInterstitialActivity;
import com.app.common.AppConfig;
import com.app.common.CrashHandler;
import com.app.common.PreferenceKeys;
import com.app.gcm.MyFirebaseInstanceIDService;
import com.app.gcm.MyFirebaseMessagingService;
import com.app.patternlockview.DefaultPatternLockView;
import com.app.receiver.AppLockService;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ixnotix.applock.server.BackendHost;
import com.ixnotix.applock.server.BackendServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartupPushCrashAdsTest.ShadowInstanceId.class)
public class StartupPushCrashAdsTest {
    private static final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<>());
    private BackendServer server;

    @Implements(FirebaseInstanceId.class)
    public static class ShadowInstanceId {
        static String token;

        @Implementation
        public String getToken() {
            return token;
        }
    }

    @BeforeClass
    public static void recordHandOn() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    }

    @Before
    public void setUp() throws Exception {
        server = BackendHost.startAndPointApp();
        ShadowInstanceId.token = null;
        Tracker.clearSentHits();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), SplashActivity.class.getName());
    }

    private static SplashActivity startSplash() throws Exception {
        prefs().edit().remove("current_theme_version").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        waitFor("awstart answered", () -> prefs().contains("current_theme_version") || splash.isFinishing());
        return splash;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
    }

    private static boolean hit(String key, String value) {
        for (Map<String, String> h : Tracker.sentHits()) {
            if (value.equals(h.get(key))) return true;
        }
        return false;
    }

    private static int count(String category) {
        int n = 0;
        for (Map<String, String> h : Tracker.sentHits()) {
            if (category.equals(h.get("&ec"))) n++;
        }
        return n;
    }

    @Test
    public void splashAppliesStartConfigAndPromoThenStartsAsBefore() throws Exception {
        server.setConfig("disabled_ad", 1);
        server.setConfig("rotate_data", 1);
        server.setConfig("show_progress", 1);
        server.setConfig("interstitial_position", "7");
        server.setConfig("direct_position", "3");
        server.setConfig("rotate_position", "2");
        server.setConfig("show_ad_after_days", "2");
        server.setConfig("ignore_theme_list", "com.ixnotix.applock.theme.old");
        server.setConfig("current_theme_version", "3");
        startSplash();

        Map<String, String> sent = server.getLastStartParams();
        assertEquals(AppConfig.tokenValue, sent.get("id"));
        assertEquals("1.0", sent.get("app_version"));
        assertFalse(prefs().getBoolean(PreferenceKeys.disableAdProtectorKey, true));
        assertFalse(prefs().getBoolean("rotate_data", true));
        assertTrue(prefs().getBoolean("show_progress", false));
        assertEquals(7, prefs().getInt("interstitial_position", 0));
        assertEquals(3, prefs().getInt("direct_position", 0));
        assertEquals(2, prefs().getInt("rotate_position", 0));
        assertEquals(2, prefs().getInt("show_ad_after_days", 0));
        assertEquals("com.ixnotix.applock.theme", prefs().getString("theme_list", null));
        assertEquals("com.ixnotix.applock.theme.old", prefs().getString("ignore_theme_list", null));
        assertEquals("3", prefs().getString("current_theme_version", null));
        assertEquals("com.ixnotix.applock.theme.globe", prefs().getString(PreferenceKeys.newThemePackageNameKey, null));
        assertTrue(prefs().getString(PreferenceKeys.newThemeKey, "").startsWith(server.getBaseUrl() + "awfile/"));
        assertEquals("same version: no update notice", 0, shadowOf(notifications()).size());

        idleFor(3500);
        nextStarted(ShowInstructionActivity.class);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("promo image loaded", () -> dashboard.findViewById(R.id.frmnewtheme).getVisibility() == View.VISIBLE);
        assertEquals("com.ixnotix.applock.theme.globe", dashboard.findViewById(R.id.imgnewtheme).getTag());
    }

    @Test
    public void updateNoticeOnlyForANewerVersion() throws Exception {
        server.setConfig("latest_version_name", "2.0");
        startSplash();
        assertEquals("is_update 1 but versionCode not newer", 0, shadowOf(notifications()).size());

        server.setConfig("latest_version_code", 2);
        server.setConfig("update_app_url", "http://example.com/applock.apk");
        startSplash();
        Notification n = shadowOf(notifications()).getNotification(0);
        assertNotNull("update notification posted", n);
        assertEquals(app().getString(R.string.app_update_title), shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://example.com/applock.apk", open.getDataString());

        server.setConfig("update_app_url", "");
        startSplash();
        assertEquals("market://details?id=" + app().getPackageName(),
                shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void statusCodeThreeClosesTheAppAndOfflineStartSkipsTheServer() throws Exception {
        prefs().edit().putBoolean(PreferenceKeys.patternSetKey, true).commit();
        server.setConfig("statuscode", 3);
        SplashActivity closed = startSplash();
        assertTrue(closed.isFinishing());
        assertTrue(prefs().getBoolean(PreferenceKeys.disableAccountProtectorKey, false));
        idleFor(3500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        offline();
        server.clearRequests();
        Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        idleFor(3500);
        Intent lock = nextStarted(LockActivity.class);
        assertEquals(app().getPackageName(), lock.getStringExtra("pkg"));
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void pushMessageNotifiesAndRefreshedTokenIsSentAtStart() throws Exception {
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("message",
                "{\"screen\":1,\"title\":\"New themes\",\"message\":\"Try them\"}")));
        Notification n = shadowOf(notifications()).getNotification(5000);
        assertEquals("New themes", shadowOf(n).getContentTitle().toString());
        assertEquals("Try them", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LockActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(app().getPackageName(), open.getStringExtra("pkg"));
        assertTrue(open.hasExtra("theme"));

        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("message",
                "{\"screen\":2,\"title\":\"Hello\",\"message\":\"Open AppLock\"}")));
        n = shadowOf(notifications()).getNotification(5000);
        assertEquals("Hello", shadowOf(n).getContentTitle().toString());
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        notifications().cancelAll();
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "not json")));
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("other", "{\"screen\":1}")));
        assertEquals(0, shadowOf(notifications()).size());

        ShadowInstanceId.token = "fcm-token-1";
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals("fcm-token-1", prefs().getString(PreferenceKeys.deviceTokenKey, null));
        startSplash();
        assertEquals("fcm-token-1", server.getLastStartParams().get("device_token"));
    }

    @Test
    public void uncaughtExceptionIsReportedOnlineAndAlwaysHandedOn() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        IllegalStateException boom = new IllegalStateException("boom in worker");
        crashOnThread(boom);
        Map<String, String> report = server.getCrashReports().get(server.getCrashReports().size() - 1);
        assertTrue(report.get("stacktrace").contains("boom in worker"));
        assertEquals("1.0", report.get("app_version"));
        assertEquals(app().getString(R.string.app_name), report.get("application_name"));
        assertSame(boom, handedOn.get(handedOn.size() - 1));

        offline();
        int reports = server.getCrashReports().size();
        IllegalArgumentException offlineBoom = new IllegalArgumentException("offline");
        crashOnThread(offlineBoom);
        assertEquals(reports, server.getCrashReports().size());
        assertSame(offlineBoom, handedOn.get(handedOn.size() - 1));
    }

    private static void crashOnThread(RuntimeException e) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw e;
        });
        t.start();
        t.join(20000);
    }

    @Test
    public void screenInterstitialAndBannerFailQuietlyAsGated() {
        prefs().edit().putBoolean("show_progress", true).putInt("show_ad_after_days", 0)
                .putInt("direct_position", 1).commit();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).create();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue("please wait shown", wait instanceof ProgressDialog && wait.isShowing());
        about.start().resume().visible();
        idle();
        assertFalse("dismissed when the stand-in fails", wait.isShowing());
        assertEquals(1, count("Interstitial Failed To ReceiveAd"));
        assertTrue(hit("&cd", app().getString(R.string.About)));
        assertFalse(about.get().isFinishing());

        prefs().edit().putBoolean(PreferenceKeys.disableAdProtectorKey, false).commit();
        Robolectric.buildActivity(AboutActivity.class).setup();
        idle();
        prefs().edit().putBoolean(PreferenceKeys.disableAdProtectorKey, true)
                .putBoolean(PreferenceKeys.batteryOptimizeKey, true).commit();
        Robolectric.buildActivity(AboutActivity.class).setup();
        idle();
        assertEquals("no attempt when ads are off or accessibility is on", 1, count("Interstitial Failed To ReceiveAd"));

        prefs().edit().putBoolean(PreferenceKeys.batteryOptimizeKey, false).putInt("direct_position", 50).commit();
        HideAppIconHelpActivity hide = Robolectric.buildActivity(HideAppIconHelpActivity.class).setup().get();
        idle();
        assertEquals(2, count("Banner Failed To ReceiveAd"));
        assertEquals(1, count("Banner Add Retry"));
        assertEquals(View.GONE, hide.findViewById(R.id.lnradview).getVisibility());
    }

    @Test
    public void unlockThroughTheServiceStartsTheInterstitialWhichFinishes() throws Exception {
        prefs().edit().putString(PreferenceKeys.setPatternKey,
                "[(row=0,clmn=0), (row=0,clmn=1), (row=0,clmn=2), (row=1,clmn=2)]")
                .putInt("show_ad_after_days", 0).putInt("interstitial_position", 1).commit();
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode("android:get_usage_stats", android.os.Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        String locked = "com.example.mail";
        shadowOf(app().getPackageManager()).installPackage(packageInfo(locked));
        AppLockService service = Robolectric.buildService(AppLockService.class).create().get();
        AppLockService.updateLockedList(locked, false);
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        shadowOf(usm).addEvent(locked, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(locked).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
                        .setLastTimeUsed(now).build());
        idleFor(500);
        DefaultPatternLockView overlay = null;
        for (View v : ((ShadowWindowManagerImpl) shadowOf((android.view.WindowManager) service.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof DefaultPatternLockView) overlay = (DefaultPatternLockView) v;
        }
        assertNotNull("lock overlay shown", overlay);
        TestSupport.drawPattern(overlay.findViewById(R.id.pl_pattern_pass), 0, 1, 2, 5);
        idleFor(5500);
        Intent ad = nextStarted(AdmobInterstitialActivity.class);
        AdmobInterstitialActivity shown = Robolectric.buildActivity(AdmobInterstitialActivity.class, ad).create().get();
        assertFalse(prefs().getBoolean("process_for_next_add", true));
        idle();
        assertTrue(shown.isFinishing());
        assertTrue(prefs().getBoolean("process_for_next_add", false));
    }

    private static android.content.pm.PackageInfo packageInfo(String pkg) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = "Mail";
        return info;
    }
}
