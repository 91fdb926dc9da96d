package com.ixnotix.applock;

import static com.ixnotix.applock.TestSupport.app;
import static com.ixnotix.applock.TestSupport.idle;
import static com.ixnotix.applock.TestSupport.idleFor;
import static com.ixnotix.applock.TestSupport.nextStarted;
import static com.ixnotix.applock.TestSupport.prefs;
import static com.ixnotix.applock.TestSupport.startNext;
import static com.ixnotix.applock.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.app.common.PreferenceKeys;
import com.app.model.ImageList;
import com.app.model.ThemeCatalog;
import com.app.patternview.DefaultPatternView;
import com.app.patternview.ThemePatternView;
import com.app.receiver.AppLockService;
import com.ixnotix.applock.server.BackendHost;
import com.ixnotix.applock.server.BackendServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ThemesAndBackgroundsTest {
    private static final String THEME = "com.ixnotix.applock.theme.";
    private BackendServer server;
    private File folder;

    @Before
    public void startServer() throws Exception {
        server = BackendHost.startAndPointApp();
        folder = new File(Environment.getExternalStorageDirectory(), ".Applock/Backgrounds");
        drain();
        shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), new ColorDrawable());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void drawerThemesShowsCatalogueOfTheLockTypeAndTapOpensTheStore() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        drain();
        dashboard.findViewById(R.id.lnrtheme).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
        drain();
        shadowApp().grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dashboard.findViewById(R.id.lnrtheme).performClick();
        ThemeActivity themes = startNext(ThemeActivity.class);
        GridView grid = grid(themes, 0);
        waitFor("catalogue shown", () -> grid.getCount() == 2);
        assertEquals(List.of(THEME + "globe", THEME + "neon"), ids(grid));
        grid.performItemClick(null, 1, 1);
        assertEquals(Uri.parse("market://details?id=" + THEME + "neon"), shadowApp().getNextStartedActivity().getData());
    }

    @Test
    public void catalogueLeavesOutInstalledAndIgnoredThemesAndFollowsTheTypeFilter() throws Exception {
        installTheme("globe", 1);
        prefs().edit().putString("ignore_theme_list", "theme.neon").commit();
        ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        GridView grid = grid(themes, 0);
        TextView empty = (TextView) fragmentView(themes, 0).findViewById(R.id.txtnothememsg);
        waitFor("catalogue answered", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, grid.getCount());
        assertEquals(themes.getString(R.string.no_theme_msg), empty.getText().toString());

        String[] typeIds = {"pattern", "keypad", "glass", "hearts", "chalk"};
        for (int which = 1; which < 5; which++) {
            themes.findViewById(R.id.imgmore).performClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            menu.getListView().performItemClick(null, which, which);
            assertFalse(menu.isShowing());
            assertEquals(List.of(THEME + typeIds[which]), ids(grid));
        }
        themes.findViewById(R.id.imgmore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(0, grid.getCount());

        goOffline();
        ThemeActivity offline = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        idle();
        assertEquals(1, ((ViewPager) offline.findViewById(R.id.pager_theme)).getCurrentItem());
        assertEquals(offline.getString(R.string.check_internet_connection_download_theme),
                ((TextView) fragmentView(offline, 0).findViewById(R.id.txtnothememsg)).getText().toString());
        assertEquals(1, server.getRequests(BackendServer.THEMES_PATH).size());
    }

    @Test
    public void typeMenuBeforeAnyCatalogueLeavesTheGridEmpty() throws Exception {
        goOffline();
        ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        themes.findViewById(R.id.imgmore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(0, grid(themes, 0).getCount());
    }

    @Test
    public void leavingBeforeARefetchedCatalogueIsHandledIsQuiet() throws Exception {
        Robolectric.buildService(AppLockService.class).create();
        ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class).setup();
        installTheme("globe", 1);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + THEME + "globe")));
        for (int i = 0; i < 500 && server.getRequests(BackendServer.THEMES_PATH).size() < 2; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        Thread.sleep(1000); // the answer now waits on the main thread
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void installedThemeIsAppliedAndTheLockScreenUsesIt() throws Exception {
        installTheme("globe", 1);
        prefs().edit().putString(PreferenceKeys.backgroundThemePerfectKey, "/sdcard/x.jpg")
                .putString(PreferenceKeys.randomBackgroundKey, "0").commit();
        assertTrue(lockScreen().findViewById(R.id.pl_pattern_pass) instanceof DefaultPatternView);
        ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        GridView grid = secondTab(themes);
        waitFor("installed themes listed", () -> grid.getCount() == 2);
        assertEquals(List.of("", THEME + "globe"), ids(grid));
        assertTrue(entry(grid, 0).installed);
        shadowApp().clearBroadcastIntents();
        grid.performItemClick(null, 1, 1);
        assertEquals(THEME + "globe", prefs().getString(PreferenceKeys.themePackageNameKey, ""));
        assertEquals("", prefs().getString(PreferenceKeys.backgroundThemePerfectKey, "?"));
        assertTrue(prefs().getBoolean(PreferenceKeys.backgroundThemeChangePerfectKey, false));
        assertEquals("2", prefs().getString(PreferenceKeys.randomBackgroundKey, ""));
        assertTrue(entry(grid, 1).installed);
        assertFalse(entry(grid, 0).installed);
        assertTrue(broadcastSent("Update_Change_Theme"));
        assertTrue(lockScreen().findViewById(R.id.pl_pattern_pass) instanceof ThemePatternView);
        prefs().edit().putString(PreferenceKeys.lockTypeKey, "2").commit(); // the theme has no pass_color
        assertEquals(app().getResources().getColor(R.color.pass_color),
                ((TextView) lockScreen().findViewById(R.id.edtpassword)).getCurrentTextColor());
    }

    @Test
    public void leavingWhileInstalledThemesLoadIsQuiet() throws Exception {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class).setup();
        secondTab(controller.get());
        idleFor(500);
        assertEquals(1, background.size());
        controller.pause().stop().destroy();
        background.get(0).run();
        idle();
    }

    @Test
    public void outdatedThemeAsksForUpdateAndPictureLockReRecordsPointsFirst() throws Exception {
        installTheme("globe", 1);
        installTheme("neon", 1);
        prefs().edit().putString("current_theme_version", "2").commit();
        ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        GridView grid = secondTab(themes);
        waitFor("installed themes listed", () -> grid.getCount() == 3);
        drain();
        grid.performItemClick(null, 1, 1);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(themes.getString(R.string.Update_Theme_msg), shadowOf(update).getMessage().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=" + ids(grid).get(1)), shadowApp().getNextStartedActivity().getData());
        assertEquals("", prefs().getString(PreferenceKeys.themePackageNameKey, ""));

        prefs().edit().putString("current_theme_version", "1").putString(PreferenceKeys.lockTypeKey, "3")
                .putString(PreferenceKeys.themePackageNameKey, THEME + "globe").commit();
        int neon = ids(grid).indexOf(THEME + "neon");
        grid.performItemClick(null, neon, neon);
        AlertDialog picture = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(themes.getString(R.string.Theme_msg_theme), shadowOf(picture).getMessage().toString());
        picture.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent record = nextStarted(CreatePictureLockActivity.class);
        assertEquals(THEME + "neon", record.getStringExtra("NewThemeChangepkg"));
        assertEquals(THEME + "globe", record.getStringExtra("OldThemeChangepkg"));
        assertEquals(THEME + "neon", prefs().getString(PreferenceKeys.themePackageNameKey, ""));
        app().sendBroadcast(new Intent("UpdateChangeThemeForPicture").putExtra("change", false)
                .putExtra("OldThemeChangepkg", record.getStringExtra("OldThemeChangepkg")));
        idle();
        assertEquals(THEME + "globe", prefs().getString(PreferenceKeys.themePackageNameKey, ""));
    }

    @Test
    public void installingOrRemovingAThemeRefreshesBothTabs() throws Exception {
        Robolectric.buildService(AppLockService.class).create();
        ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        GridView installed = secondTab(themes);
        waitFor("default listed", () -> installed.getCount() == 1);
        waitFor("catalogue fetched", () -> grid(themes, 0).getCount() == 2);

        installTheme("globe", 1);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + THEME + "globe")));
        waitFor("new theme listed", () -> installed.getCount() == 2);
        waitFor("catalogue refetched", () -> server.getRequests(BackendServer.THEMES_PATH).size() == 2);

        prefs().edit().putString(PreferenceKeys.themePackageNameKey, THEME + "globe").commit();
        shadowOf(app().getPackageManager()).removePackage(THEME + "globe");
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + THEME + "globe")));
        waitFor("removed theme gone", () -> installed.getCount() == 1);
        assertEquals("", prefs().getString(PreferenceKeys.themePackageNameKey, "?"));
        assertTrue(entry(installed, 0).installed);
    }

    @Test
    public void drawerBackgroundsPagesWallpapersAndTapDownloadsOne() throws Exception {
        shadowApp().grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        drain();
        dashboard.findViewById(R.id.lnrbackground).performClick();
        BackgroundThemeActivity backgrounds = startNext(BackgroundThemeActivity.class);
        GridView grid = grid(backgrounds, 0);
        waitFor("first page", () -> grid.getCount() == 10);
        Map<String, String> params = server.getRequests("awimages").get(0).params;
        assertEquals("10", params.get("len"));
        assertEquals("", params.get("except"));
        assertEquals(server.getWallpaperIds().subList(0, 10), ids(grid));
        ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(R.id.imgbackground);
        waitFor("thumbnail shown", () -> thumb.getDrawable() instanceof BitmapDrawable);
        String thumbSize = "aurora1234567890/" + backgrounds.getResources().getDisplayMetrics().widthPixels / 3 + "x0/";
        assertTrue(server.getRequests("awfile").stream().anyMatch(r -> r.rawPath.contains(thumbSize)));

        shadowApp().clearBroadcastIntents();
        grid.performItemClick(null, 0, 0);
        waitFor("downloaded", () -> grid.getCount() == 9);
        File saved = new File(folder, "aurora.jpg");
        assertTrue(saved.length() > 0);
        assertFalse(ids(grid).contains("aurora"));
        assertTrue(broadcastSent("refresh"));
        assertEquals(backgrounds.getString(R.string.image_download_success), ShadowToast.getTextOfLatestToast());
        GridView downloaded = grid(backgrounds, 1);
        waitFor("listed as downloaded", () -> downloaded.getCount() == 1);
        assertEquals(saved.getPath(), item(downloaded, 0).url);
    }

    @Test
    public void wallpaperGoneFromTheServerIsNotReportedAsDownloaded() throws Exception {
        BackgroundThemeActivity backgrounds = Robolectric.buildActivity(BackgroundThemeActivity.class).setup().get();
        GridView grid = grid(backgrounds, 0);
        waitFor("first page", () -> grid.getCount() == 10);
        assertTrue(wallpaper(ids(grid).get(0)).delete());
        shadowApp().clearBroadcastIntents();
        grid.performItemClick(null, 0, 0);
        String failed = backgrounds.getString(R.string.failed_to_load);
        waitFor("failure shown", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, grid.getCount());
        assertFalse(broadcastSent("refresh"));
    }

    @Test
    public void pagesExcludeDownloadedAndEarlierIdsAndStopAtAShortPage() throws Exception {
        folder.mkdirs();
        Files.copy(wallpaper("frost").toPath(), new File(folder, "frost.jpg").toPath());
        BackgroundThemeActivity backgrounds = Robolectric.buildActivity(BackgroundThemeActivity.class).setup().get();
        GridView grid = grid(backgrounds, 0);
        Object page = backgrounds.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_theme + ":0");
        waitFor("first page finished", () -> grid.getCount() == 10 && ReflectionHelpers.<Boolean>getField(page, "loading"));
        assertEquals("frost", server.getRequests("awimages").get(0).params.get("except"));
        assertFalse(ids(grid).contains("frost"));

        scrollToEnd(backgrounds);
        waitFor("second page", () -> grid.getCount() == 11);
        List<String> all = ids(grid);
        assertEquals("frost," + String.join(",", all.subList(0, 10)),
                server.getRequests("awimages").get(1).params.get("except"));
        scrollToEnd(backgrounds);
        idleFor(1000);
        assertEquals(2, server.getRequests("awimages").size());
    }

    @Test
    public void downloadedBackgroundIsPreviewedAppliedAndShownBehindTheLock() throws Exception {
        File older = store("aurora", 1000);
        File newer = store("frost", 2000);
        assertNull(lockBackground());
        BackgroundThemeActivity backgrounds = Robolectric.buildActivity(BackgroundThemeActivity.class).setup().get();
        GridView grid = secondTab(backgrounds);
        waitFor("downloaded listed", () -> grid.getCount() == 2);
        assertEquals(newer.getPath(), item(grid, 0).url);
        assertEquals(older.getPath(), item(grid, 1).url);

        grid.performItemClick(null, 1, 1);
        Activity preview = startNext(ShowBackgroundPatternActivity.class);
        assertEquals(older.getPath(), preview.getIntent().getStringExtra("file"));
        assertTrue(((ImageView) preview.findViewById(R.id.imgbackground)).getDrawable() instanceof BitmapDrawable);
        preview.findViewById(R.id.imgapplied).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(older.getPath(), prefs().getString(PreferenceKeys.backgroundThemePerfectKey, ""));
        assertTrue(prefs().getBoolean(PreferenceKeys.backgroundThemeChangePerfectKey, false));
        assertEquals(preview.getString(R.string.background_applied), ShadowToast.getTextOfLatestToast());
        assertTrue(lockBackground() instanceof BitmapDrawable);
    }

    @Test
    public void deletingAndTappingFollowTheRules() throws Exception {
        File older = store("aurora", 1000);
        File newer = store("frost", 2000);
        prefs().edit().putString(PreferenceKeys.backgroundThemePerfectKey, older.getPath()).commit();
        BackgroundThemeActivity backgrounds = Robolectric.buildActivity(BackgroundThemeActivity.class).setup().get();
        GridView grid = secondTab(backgrounds);
        waitFor("downloaded listed", () -> grid.getCount() == 2);

        Class<?>[] previews = {ShowBackgroundPinActivity.class, ShowBackgroundPatternActivity.class,
                ShowBackgroundPasswordActivity.class, ShowBackgroundPictureActivity.class, ShowBackgroundPaintActivity.class};
        for (int type = 0; type < previews.length; type++) {
            prefs().edit().putString(PreferenceKeys.lockTypeKey, "" + type).commit();
            grid.performItemClick(null, 0, 0);
            assertEquals(newer.getPath(), nextStarted(previews[type].asSubclass(Activity.class)).getStringExtra("file"));
        }

        layout(backgrounds);
        grid.getChildAt(0).findViewById(R.id.imgdelete).performClick();
        assertFalse(newer.exists());
        assertEquals(older.getPath(), prefs().getString(PreferenceKeys.backgroundThemePerfectKey, ""));
        assertFalse(prefs().getBoolean(PreferenceKeys.backgroundThemeChangePerfectKey, false));
        layout(backgrounds);
        grid.getChildAt(0).findViewById(R.id.imgdelete).performClick();
        assertFalse(older.exists());
        assertEquals(0, grid.getCount());
        assertEquals("", prefs().getString(PreferenceKeys.backgroundThemePerfectKey, "?"));
        assertTrue(prefs().getBoolean(PreferenceKeys.backgroundThemeChangePerfectKey, false));
        assertEquals(backgrounds.getString(R.string.no_background_msg),
                ((TextView) fragmentView(backgrounds, 1).findViewById(R.id.txtnothememsg)).getText().toString());
    }

    @Test
    public void galleryPickIsScaledSavedAndListedAndUnreadablePickFails() throws Exception {
        BackgroundThemeActivity backgrounds = Robolectric.buildActivity(BackgroundThemeActivity.class).setup().get();
        GridView grid = secondTab(backgrounds);
        idleFor(500);
        backgrounds.findViewById(R.id.imggallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(backgrounds).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(backgrounds).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(wallpaper("sunset_sky"))));
        waitFor("picked image listed", () -> grid.getCount() == 1);
        String[] names = folder.list();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].matches("\\d{13}\\.jpg"));

        shadowOf(backgrounds).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "missing.jpg"))));
        assertEquals(backgrounds.getString(R.string.failed_to_load), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(names, folder.list());
    }

    @Test
    public void randomBackgroundChoiceDrivesTheLockScreen() throws Exception {
        store("aurora", 1000);
        assertNull(lockBackground());
        BackgroundThemeActivity backgrounds = Robolectric.buildActivity(BackgroundThemeActivity.class).setup().get();
        secondTab(backgrounds);
        idleFor(500);
        assertEquals(View.VISIBLE, backgrounds.findViewById(R.id.imgmore).getVisibility());
        AlertDialog menu = moreMenu(backgrounds);
        assertEquals(2, menu.getListView().getCheckedItemPosition());
        menu.getListView().performItemClick(null, 0, 0);
        assertFalse(menu.isShowing());
        assertEquals("0", prefs().getString(PreferenceKeys.randomBackgroundKey, ""));
        assertTrue(lockBackground() instanceof BitmapDrawable);

        moreMenu(backgrounds).getListView().performItemClick(null, 2, 2);
        assertEquals("2", prefs().getString(PreferenceKeys.randomBackgroundKey, ""));
        assertTrue(prefs().getBoolean(PreferenceKeys.backgroundThemeChangePerfectKey, false));
        assertNull(lockBackground());

        prefs().edit().putString(PreferenceKeys.lockTypeKey, "3").commit();
        AlertDialog info = moreMenu(backgrounds);
        assertNull(info.getListView());
        assertEquals(backgrounds.getString(R.string.not_applied_to_picture), shadowOf(info).getMessage().toString());
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    private static void installTheme(String name, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = THEME + name;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = name + " AppLock Theme";
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    private static ThemeCatalog.ThemeEntry entry(GridView grid, int position) {
        return (ThemeCatalog.ThemeEntry) grid.getAdapter().getItem(position);
    }

    private static boolean broadcastSent(String action) {
        for (Intent i : shadowApp().getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static void drain() {
        while (shadowApp().getNextStartedActivity() != null) {
        }
    }

    private static AlertDialog moreMenu(BackgroundThemeActivity activity) {
        activity.findViewById(R.id.imgmore).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private File store(String id, long modified) throws Exception {
        folder.mkdirs();
        File f = new File(folder, id + ".jpg");
        Files.copy(wallpaper(id).toPath(), f.toPath());
        f.setLastModified(modified);
        return f;
    }

    private File wallpaper(String id) {
        return new File(server.getDataDir(), "wallpapers/" + id + ".jpg");
    }

    private static void scrollToEnd(BackgroundThemeActivity activity) throws InterruptedException {
        ScrollView scroll = (ScrollView) fragmentView(activity, 0).findViewById(R.id.nestedScrollView);
        // rows take their height from the thumbnails, which load on other threads
        waitFor("page taller than the screen", () -> {
            layout(activity);
            return scroll.getChildAt(0).getHeight() > scroll.getHeight();
        });
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        idleFor(100);
    }

    private static void layout(Activity activity) {
        idleFor(50);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }

    private static ImageList.ImageItem item(GridView grid, int position) {
        return (ImageList.ImageItem) grid.getAdapter().getItem(position);
    }

    private static List<String> ids(GridView grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            ids.add(item instanceof ImageList.ImageItem ? ((ImageList.ImageItem) item).id : ((ThemeCatalog.ThemeEntry) item).id);
        }
        return ids;
    }

    private static LockActivity lockScreen() {
        return Robolectric.buildActivity(LockActivity.class,
                new Intent(app(), LockActivity.class).putExtra("pkg", app().getPackageName())).setup().get();
    }

    private static Object lockBackground() {
        return ((ImageView) lockScreen().findViewById(R.id.imgview)).getDrawable();
    }

    private static GridView secondTab(FragmentActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager_theme)).setCurrentItem(1);
        return grid(activity, 1);
    }

    private static ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static View fragmentView(FragmentActivity activity, int page) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_theme + ":" + page).getView();
    }

    private static GridView grid(FragmentActivity activity, int page) {
        return (GridView) fragmentView(activity, page).findViewById(R.id.gridview);
    }
}
