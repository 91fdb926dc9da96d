package com.ixnotix.applock;

import static com.ixnotix.applock.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;
import android.widget.ListView;
import com.app.common.PreferenceKeys;
import com.app.model.AppEntry;
import com.app.receiver.AppLockService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTabTest {
    private Application app;
    private DashboardActivity dashboard;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppLockService.lockedPackages.clear();
        prefs().edit().putBoolean(PreferenceKeys.patternSetKey, true).commit();
        install("com.example.zeta", "Zeta", true);
        install("com.example.alpha", "alpha", true);
        install("com.example.mid", "Mid", true);
        install("com.android.settings", "Settings", true);
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.example.service";
        noLauncher.applicationInfo = new ApplicationInfo();
        noLauncher.applicationInfo.packageName = noLauncher.packageName;
        shadowOf(app.getPackageManager()).installPackage(noLauncher);
    }

    private void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode("android:get_usage_stats", Process.myUid(), app.getPackageName(), mode);
    }

    private void openDashboard() throws InterruptedException {
        Intent intent = new Intent(app, DashboardActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
        dashboard = c.get();
        list = dashboard.findViewById(R.id.lstapp);
        waitFor("app list loaded", () -> list.getAdapter().getCount() > 0
                && !dashboard.findViewById(R.id.progress_wheel).isShown());
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    private List<String> labels() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((AppEntry) list.getAdapter().getItem(i)).label);
        }
        return out;
    }

    private int position(String label) {
        return labels().indexOf(label);
    }

    private void tap(String label) {
        int pos = position(label);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    private boolean lockIconOn(String label) {
        int pos = position(label);
        return list.getAdapter().getView(pos, null, list).findViewById(R.id.imgonoff).isSelected();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void privacyTabListsAppsAndTapTogglesLock() throws Exception {
        lockInDb("com.example.mid");
        openDashboard();
        assertEquals(List.of("Mid", "alpha", "Zeta"), labels());
        assertTrue(lockIconOn("Mid"));

        tap("alpha");
        assertTrue(lockedRows().contains("com.example.alpha"));
        assertTrue(AppLockService.lockedPackages.contains("com.example.alpha"));
        assertTrue(AppLockService.lockedPackages.contains("com.android.settings"));
        assertTrue(lockIconOn("alpha"));

        tap("alpha");
        assertFalse(lockedRows().contains("com.example.alpha"));
        assertFalse(AppLockService.lockedPackages.contains("com.example.alpha"));
        assertFalse(lockIconOn("alpha"));
    }

    @Test
    public void dialerAndContactsLockTogetherAndSelectAllLocksEverything() throws Exception {
        install("com.android.dialer", "Phone", true);
        install("com.android.contacts", "Contacts", true);
        prefs().edit().putString(PreferenceKeys.whichProfileActivateKey, "Guest").commit();
        openDashboard();

        tap("Phone");
        assertTrue(lockedRows().containsAll(List.of("com.android.dialer", "com.android.contacts")));
        assertTrue(lockIconOn("Contacts"));
        assertEquals("", prefs().getString(PreferenceKeys.whichProfileActivateKey, null));
        tap("Contacts");
        assertTrue(lockedRows().isEmpty());
        assertFalse(lockIconOn("Phone"));

        dashboard.findViewById(R.id.imgselectall).performClick();
        waitFor("all locked", () -> lockedRows().size() == 5 && labels().stream().allMatch(this::lockIconOn));
        assertTrue(AppLockService.lockedPackages.containsAll(List.of("com.example.zeta", "com.android.dialer")));
        idle();
        dashboard.findViewById(R.id.imgselectall).performClick();
        waitFor("all unlocked", () -> lockedRows().isEmpty() && !lockIconOn("Zeta"));
        assertTrue(AppLockService.lockedPackages.isEmpty());
    }

    @Test
    public void serviceOffTapAsksToEnableAndStartsService() throws Exception {
        prefs().edit().putBoolean(PreferenceKeys.lockServiceKey, false).commit();
        openDashboard();
        assertFalse(dashboard.findViewById(R.id.imggifoff).isSelected());

        tap("alpha");
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.enable_applock_title), shadowOf(dialog).getTitle().toString());
        assertTrue(lockedRows().isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs().getBoolean(PreferenceKeys.lockServiceKey, false));
        assertTrue(dashboard.findViewById(R.id.imggifoff).isSelected());

        tap("alpha");
        assertEquals(List.of("com.example.alpha"), lockedRows());
    }

    @Test
    public void withoutUsageAccessTapOpensUsageAccessScreenUntilGranted() throws Exception {
        usageAccess(AppOpsManager.MODE_IGNORED);
        openDashboard();
        tap("alpha");
        assertTrue(lockedRows().isEmpty());
        Intent shown = nextStarted(UsageAccessActivity.class);

        ActivityController<UsageAccessActivity> c = Robolectric.buildActivity(UsageAccessActivity.class, shown).setup();
        assertFalse(c.get().isFinishing());
        c.get().findViewById(R.id.txtgoto).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        c.pause().stop();
        usageAccess(AppOpsManager.MODE_ALLOWED);
        c.restart().resume();
        assertTrue(c.get().isFinishing());

        tap("alpha");
        assertEquals(List.of("com.example.alpha"), lockedRows());
    }

    @Test
    public void serviceToggleAsksBeforeStoppingAndStartsWhenOff() throws Exception {
        lockInDb("com.example.mid");
        openDashboard();
        assertTrue(lockIconOn("Mid"));
        assertTrue(dashboard.findViewById(R.id.imggifoff).isSelected());

        dashboard.findViewById(R.id.imggifoff).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.disable_applock_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean(PreferenceKeys.lockServiceKey, true));
        assertNull(shadowOf(app).getNextStoppedService());

        dashboard.findViewById(R.id.imggifoff).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().getBoolean(PreferenceKeys.lockServiceKey, true));
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.service_stop_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(dashboard.findViewById(R.id.imggifoff).isSelected());
        assertFalse(lockIconOn("Mid"));

        dashboard.findViewById(R.id.imggifoff).performClick();
        idle();
        assertTrue(prefs().getBoolean(PreferenceKeys.lockServiceKey, false));
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.service_start_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(dashboard.findViewById(R.id.imggifoff).isSelected());
    }
}
