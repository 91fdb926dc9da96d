package com.ixnotix.applock;

import static com.ixnotix.applock.TestSupport.app;
import static com.ixnotix.applock.TestSupport.idle;
import static com.ixnotix.applock.TestSupport.install;
import static com.ixnotix.applock.TestSupport.lockedRows;
import static com.ixnotix.applock.TestSupport.nextStarted;
import static com.ixnotix.applock.TestSupport.otherApp;
import static com.ixnotix.applock.TestSupport.prefs;
import static com.ixnotix.applock.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.app.adapter.AppListAdapter;
import com.app.adapter.SimpleAppListAdapter;
import com.app.common.PreferenceKeys;
import com.app.database.DbColumns;
import com.app.database.LockDatabase;
import com.app.profile.CreateProfileActivity;
import com.app.profile.LockProfileList;
import com.app.receiver.AppLockService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockProfileTest {

    private static final String GUEST_PACKAGES = "com.whatsapp,com.facebook.katana,com.facebook.orca,"
            + "com.google.android.gm,com.google.android.talk,com.google.android.apps.photos,com.android.mms,"
            + "com.android.vending";

    private ActivityController<DashboardActivity> dashboard;

    @Before
    public void setUp() {
        Context app = app();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        install("com.whatsapp", "WhatsApp", true);
        install("com.android.dialer", "Phone", true);
        install("com.android.contacts", "Contacts", true);
        install("com.android.settings", "Settings", true);
        install("com.ixnotix.applock.theme.blue", "Blue theme", true);
        install("com.example.nolauncher", "Helper", false);
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        idle();
    }

    @Test
    public void createdProfileIsActivated() throws Exception {
        Robolectric.buildService(AppLockService.class).create();
        LockProfileList list = openProfileList();
        ListView profiles = list.findViewById(R.id.lstprofile);
        waitFor("Guest is listed", () -> profiles.getAdapter().getCount() == 1);
        assertEquals("Guest", name(profiles, 0));

        list.findViewById(R.id.imgaddprofile).performClick();
        Intent createIntent = nextStarted(CreateProfileActivity.class);
        CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class, createIntent).setup().get();
        ListView apps = loadedApps(create);
        assertEquals(Arrays.asList("com.android.contacts", "com.android.dialer", "com.whatsapp"), packages(apps));
        ((EditText) create.findViewById(R.id.edttitle)).setText("Work");
        tap(apps, 1);
        create.findViewById(R.id.imgdone).performClick();
        assertTrue(create.isFinishing());
        returnResult(list, createIntent, create);
        waitFor("Work is listed", () -> profiles.getAdapter().getCount() == 2);
        assertEquals("Work", name(profiles, 1));

        dashboard.pause().stop();
        profiles.getAdapter().getView(1, null, profiles).findViewById(R.id.imgset).performClick();
        idle();
        assertTrue(list.isFinishing());
        String activeId = prefs().getString(PreferenceKeys.whichProfileActivateKey, "");
        assertEquals(profileId("Work"), activeId);
        assertEquals(new TreeSet<>(Arrays.asList("com.android.contacts", "com.android.dialer")), new TreeSet<>(lockedRows()));
        assertTrue(AppLockService.lockedPackages.containsAll(Arrays.asList("com.android.contacts", "com.android.dialer")));
        assertFalse(AppLockService.lockedPackages.contains("com.whatsapp"));
        otherApp().sendBroadcast(new Intent("updateProfile").putExtra("profilepkg", "com.whatsapp"));
        idle();
        assertEquals("another app can't rewrite the locked apps",
                new TreeSet<>(Arrays.asList("com.android.contacts", "com.android.dialer")), new TreeSet<>(lockedRows()));
        dashboard.restart().start().resume();
        assertTrue("profile icon shows active", dashboard.get().findViewById(R.id.imgcreateprofile).isSelected());
    }

    @Test
    public void profileIsEditedAndDeleted() throws Exception {
        long workId = addProfile("Work", "com.whatsapp");
        prefs().edit().putString(PreferenceKeys.whichProfileActivateKey, String.valueOf(workId)).commit();
        List<Intent> updates = record("updateProfile");
        LockProfileList list = openProfileList();
        ListView profiles = list.findViewById(R.id.lstprofile);
        waitFor("profiles listed", () -> profiles.getAdapter().getCount() == 2);

        tap(profiles, 0);
        CreateProfileActivity guest = Robolectric.buildActivity(CreateProfileActivity.class, nextStarted(CreateProfileActivity.class)).setup().get();
        assertEquals(View.GONE, guest.findViewById(R.id.imgdelete).getVisibility());
        assertFalse("Guest cannot be renamed", guest.findViewById(R.id.edttitle).isEnabled());
        assertEquals(Arrays.asList("com.whatsapp"), checked(loadedApps(guest)));

        tap(profiles, 1);
        Intent editIntent = nextStarted(CreateProfileActivity.class);
        CreateProfileActivity edit = Robolectric.buildActivity(CreateProfileActivity.class, editIntent).setup().get();
        EditText title = edit.findViewById(R.id.edttitle);
        assertEquals("Work", title.getText().toString());
        ListView apps = loadedApps(edit);
        assertEquals("its apps checked, listed first", "com.whatsapp", packages(apps).get(0));
        assertEquals(Arrays.asList("com.whatsapp"), checked(apps));
        title.setText("Office ");
        tap(apps, 0);
        tap(apps, 1);
        edit.findViewById(R.id.imgdone).performClick();
        returnResult(list, editIntent, edit);
        waitFor("renamed", () -> profiles.getAdapter().getCount() == 2 && "Office".equals(name(profiles, 1)));
        assertEquals(String.valueOf(workId), profileId("Office"));
        assertEquals("the active profile is re-applied", 1, updates.size());
        assertEquals("com.android.contacts,com.android.dialer", updates.get(0).getStringExtra("profilepkg"));
        assertEquals(new TreeSet<>(Arrays.asList("com.android.contacts", "com.android.dialer")), new TreeSet<>(lockedRows()));

        tap(profiles, 1);
        Intent deleteIntent = nextStarted(CreateProfileActivity.class);
        CreateProfileActivity delete = Robolectric.buildActivity(CreateProfileActivity.class, deleteIntent).setup().get();
        delete.findViewById(R.id.imgdelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(delete.isFinishing());
        delete.findViewById(R.id.imgdelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(delete.isFinishing());
        returnResult(list, deleteIntent, delete);
        waitFor("deleted", () -> profiles.getAdapter().getCount() == 1);
        assertEquals("Guest", name(profiles, 0));
        assertEquals("", prefs().getString(PreferenceKeys.whichProfileActivateKey, "x"));
    }

    @Test
    public void refusalsAndActivationReplacesTheLockedList() throws Exception {
        LockProfileList list = openProfileList();
        ListView profiles = list.findViewById(R.id.lstprofile);
        waitFor("Guest is listed", () -> profiles.getAdapter().getCount() == 1);
        list.findViewById(R.id.imgaddprofile).performClick();
        CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class, nextStarted(CreateProfileActivity.class)).setup().get();
        ListView apps = loadedApps(create);
        EditText title = create.findViewById(R.id.edttitle);

        tap(apps, 2);
        create.findViewById(R.id.imgdone).performClick();
        assertEquals(app().getString(R.string.enter_profile_name), ShadowToast.getTextOfLatestToast());
        title.setText("gUeSt");
        create.findViewById(R.id.imgdone).performClick();
        assertEquals(app().getString(R.string.profile_alredy_taken), ShadowToast.getTextOfLatestToast());
        tap(apps, 2);
        title.setText("Chat");
        create.findViewById(R.id.imgdone).performClick();
        assertEquals(app().getString(R.string.select_lock_for_profile), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        create.findViewById(R.id.imgselectall).performClick();
        waitFor("all selected", () -> checked(apps).size() == 3);
        create.findViewById(R.id.imgdone).performClick();
        assertTrue(create.isFinishing());
        assertEquals("com.android.contacts,com.android.dialer,com.whatsapp",
                shadowOf(create).getResultIntent().getStringExtra("PackageNameString"));

        ListView privacyApps = dashboard.get().findViewById(R.id.lstapp);
        waitFor("privacy list loaded", () -> privacyApps.getAdapter().getCount() == 3);
        tapPrivacyApp(privacyApps, "com.android.dialer");
        assertEquals(new TreeSet<>(Arrays.asList("com.android.contacts", "com.android.dialer")), new TreeSet<>(lockedRows()));

        profiles.getAdapter().getView(0, null, profiles).findViewById(R.id.imgset).performClick();
        idle();
        assertEquals(new TreeSet<>(Arrays.asList(GUEST_PACKAGES.split(","))), new TreeSet<>(lockedRows()));
        assertEquals(profileId("Guest"), prefs().getString(PreferenceKeys.whichProfileActivateKey, ""));
        waitFor("privacy list reloaded", () -> isLocked(privacyApps, "com.whatsapp") && !isLocked(privacyApps, "com.android.dialer"));

        tapPrivacyApp(privacyApps, "com.whatsapp");
        assertEquals("a lock by hand clears the active profile", "", prefs().getString(PreferenceKeys.whichProfileActivateKey, "x"));
        assertFalse(dashboard.get().findViewById(R.id.imgcreateprofile).isSelected());
    }

    private LockProfileList openProfileList() {
        dashboard.get().findViewById(R.id.imgcreateprofile).performClick();
        LockProfileList list = Robolectric.buildActivity(LockProfileList.class, nextStarted(LockProfileList.class)).setup().get();
        idle();
        return list;
    }

    private static ListView loadedApps(CreateProfileActivity create) throws InterruptedException {
        waitFor("apps loaded", () -> create.findViewById(R.id.txtloading).getVisibility() == View.GONE);
        return create.findViewById(R.id.lstapp);
    }

    private static List<String> packages(ListView apps) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            out.add(((SimpleAppListAdapter) apps.getAdapter()).getAppInfo(i).packageName);
        }
        return out;
    }

    private static List<String> checked(ListView apps) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (((SimpleAppListAdapter) apps.getAdapter()).getAppInfo(i).selected) out.add(packages(apps).get(i));
        }
        return out;
    }

    private static boolean isLocked(ListView privacyApps, String pkg) {
        AppListAdapter adapter = (AppListAdapter) privacyApps.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getAppList().get(i).packageName.equals(pkg)) return adapter.getAppList().get(i).selected;
        }
        return false;
    }

    private static void tapPrivacyApp(ListView privacyApps, String pkg) {
        AppListAdapter adapter = (AppListAdapter) privacyApps.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getAppList().get(i).packageName.equals(pkg)) tap(privacyApps, i);
        }
    }

    private static String name(ListView profiles, int position) {
        View row = profiles.getAdapter().getView(position, null, profiles);
        return ((TextView) row.findViewById(R.id.profilename)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void returnResult(Activity parent, Intent started, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static List<Intent> record(String action) {
        List<Intent> seen = new ArrayList<>();
        app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, new IntentFilter(action));
        return seen;
    }

    private static long addProfile(String name, String packages) {
        LockDatabase db = new LockDatabase(app());
        db.open();
        ContentValues cv = new ContentValues();
        cv.put(DbColumns.profileNameColumn, name);
        cv.put(DbColumns.packageNameStringColumn, packages);
        cv.put(DbColumns.displayPackageNameColumn, packages);
        long id = db.insert("local_lock_app_list_profile", cv);
        db.close();
        return id;
    }

    private static String profileId(String name) {
        LockDatabase db = new LockDatabase(app());
        db.open();
        Cursor c = db.queryWithSelection("local_lock_app_list_profile", DbColumns.profileNameColumn + " == '" + name + "'");
        c.moveToFirst();
        String id = c.getString(c.getColumnIndex(DbColumns.idColumn));
        c.close();
        db.close();
        return id;
    }

}
