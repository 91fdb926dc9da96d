package com.ixnotix.applock;

import static com.ixnotix.applock.TestSupport.idle;
import static com.ixnotix.applock.TestSupport.idleFor;
import static com.ixnotix.applock.TestSupport.nextStarted;
import static com.ixnotix.applock.TestSupport.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.net.*;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.common.AppConfig;
import com.app.common.PreferenceKeys;
import com.app.database.DbColumns;
import com.app.database.LockDatabase;
import com.app.intrudersphoto.FoolSnooperActivity;
import com.app.intrudersphoto.PhotoCaputreShowActivity;
import com.app.magic.MagicScreenLockActivity;
import com.app.receiver.*;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** Dashboard's General tab (jobs 19, 26-36) and the drawer's About, Rate, Share, More apps (81-83). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsTest {
    private ActivityController<DashboardActivity> dashboard;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String str(int res) {
        return app().getString(res);
    }

    private static String pref(String key) {
        return prefs().getString(key, null);
    }

    private DashboardActivity open() {
        dashboard = Robolectric.buildActivity(DashboardActivity.class, new Intent(app(), DashboardActivity.class)).setup();
        idle();
        shadowOf(app()).clearNextStartedActivities();
        return dashboard.get();
    }

    private View view(int id) {
        return dashboard.get().getSupportFragmentManager().findFragmentByTag("android:switcher:2131689618:1").getView()
                .findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int position) {
        dialog().getListView().performItemClick(null, position, position);
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void securityEmailRowSavesOnlyValidAddresses() {
        prefs().edit().putString(PreferenceKeys.emailKey, "old@example.com").commit();
        open();
        click(R.id.lnrsecurityemail);
        EditText input = dialog().getInputEditText();
        assertEquals("old@example.com", input.getText().toString());
        input.setText("not-an-address");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        assertEquals("old@example.com", pref(PreferenceKeys.emailKey));

        click(R.id.lnrsecurityemail);
        dialog().getInputEditText().setText("new@example.com");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("new@example.com", pref(PreferenceKeys.emailKey));
        assertEquals("new@example.com", text(R.id.txtsecurityemail));
        open();
        assertEquals("new@example.com", text(R.id.txtsecurityemail));
    }

    @Test
    public void securityQuestionNeedsEmailQuestionAndAnswer() {
        prefs().edit().putString(PreferenceKeys.securityQuestionKey, str(R.string.select_security_question)).commit();
        open();
        click(R.id.lnrsecurityquestion);
        assertEquals(101, shadowOf(dashboard.get()).peekNextStartedActivityForResult().requestCode);
        SecurityQuestionActivity screen = Robolectric.buildActivity(SecurityQuestionActivity.class,
                nextStarted(SecurityQuestionActivity.class)).setup().get();
        View verify = screen.findViewById(R.id.txtverify);
        EditText answer = screen.findViewById(R.id.edt_answer);
        answer.setText("blue");
        verify.performClick();
        assertEquals(str(R.string.set_email_first), ShadowToast.getTextOfLatestToast());
        prefs().edit().putString(PreferenceKeys.emailKey, "me@example.com").commit();
        verify.performClick();
        assertEquals(str(R.string.sec_que_error), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.edt_question).performClick();
        pick(0);
        answer.setText("");
        verify.performClick();
        assertEquals(str(R.string.sec_ans_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        answer.setText("blue");
        verify.performClick();
        String question = app().getResources().getStringArray(R.array.security_items)[0];
        assertEquals(question, pref(PreferenceKeys.securityQuestionKey));
        assertEquals("blue", pref(PreferenceKeys.securityAnswerKey));
        assertEquals(SecurityQuestionActivity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        dashboard.pause().resume();
        assertEquals(question, text(R.id.txtsecurityquestion));
    }

    @Test
    public void securityQuestionIsAskedForWhenNoneWasEverChosen() {
        prefs().edit().putString(PreferenceKeys.emailKey, "me@example.com").commit();
        open();
        click(R.id.lnrsecurityquestion);
        SecurityQuestionActivity screen = Robolectric.buildActivity(SecurityQuestionActivity.class,
                nextStarted(SecurityQuestionActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.edt_answer)).setText("blue");
        screen.findViewById(R.id.txtverify).performClick();
        assertEquals(str(R.string.sec_que_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(pref(PreferenceKeys.securityQuestionKey));
    }

    @Test
    public void fingerprintRowNeedsHardwareAndAnEnrolledFinger() {
        open();
        assertEquals(View.GONE, view(R.id.lnrfinger).getVisibility());
        prefs().edit().putBoolean(PreferenceKeys.fingerPrintAvailableKey, true).commit();
        open();
        assertEquals(View.VISIBLE, view(R.id.lnrfinger).getVisibility());
        click(R.id.lnrfinger);
        assertEquals(str(R.string.finger_print_lock_not_set), shadowOf(dialog()).getTitle().toString());
        assertFalse(prefs().getBoolean(PreferenceKeys.fingerPrintKey, false));

        FingerprintManager fm = (FingerprintManager) app().getSystemService(Context.FINGERPRINT_SERVICE);
        ((ShadowFingerprintManager) Shadow.extract(fm)).setDefaultFingerprints(1);
        click(R.id.imgfingerprint);
        assertTrue(prefs().getBoolean(PreferenceKeys.fingerPrintKey, false));
        click(R.id.lnrfinger);
        assertFalse(prefs().getBoolean(PreferenceKeys.fingerPrintKey, true));
    }

    @Test
    public void wrongAttemptCountAndBriefExitComeFromTheirLists() {
        open();
        assertEquals("3", text(R.id.txtwrongattemptcount));
        click(R.id.lnrcountwrongloginattempt);
        pick(4);
        assertEquals("5", pref(PreferenceKeys.wrongAttemptCountKey));

        long[] times = {15000, 30000, 60000, 180000, 300000};
        for (int i = 0; i < times.length; i++) {
            click(R.id.imgallowbrief);
            pick(i);
            assertEquals(times[i], prefs().getLong(PreferenceKeys.briefTimeKey, -1));
            assertTrue(view(R.id.imgallowbrief).isSelected());
            click(R.id.lnreasyreturn);
            assertEquals(0, prefs().getLong(PreferenceKeys.briefTimeKey, -1));
            assertEquals(str(R.string.brief_exit_desc_0_sec), text(R.id.txtbriefdesc));
        }
        click(R.id.lnreasyreturn);
        pick(3);
        open();
        assertEquals("5", text(R.id.txtwrongattemptcount));
        assertEquals(str(R.string.brief_exit_desc_3_min), text(R.id.txtbriefdesc));
    }

    @Test
    public void intruderSelfieNeedsAFrontCamera() {
        open();
        click(R.id.imgphotocapture);
        assertEquals(str(R.string.not_Front_CAmera), ShadowToast.getTextOfLatestToast());
        assertNull(pref(PreferenceKeys.photoCaptureIntrudersOnOffKey));
        click(R.id.lnrphotocapture);
        assertNull(started());

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        click(R.id.imgphotocapture);
        assertEquals("1", pref(PreferenceKeys.photoCaptureIntrudersOnOffKey));
        click(R.id.imgphotocapture);
        assertEquals("0", pref(PreferenceKeys.photoCaptureIntrudersOnOffKey));
        click(R.id.lnrphotocapture);
        nextStarted(PhotoCaputreShowActivity.class);
    }

    @Test
    public void onOffRowsFlipTheirKeysAndKeepThemAfterRestart() {
        open();
        int[] rows = {R.id.lnrrelockapp, R.id.lnrlocknewapps, R.id.imgpatternvisible, R.id.imgpatternvibrate};
        int[] images = {R.id.imgrelockapp, R.id.imglocknewapp, R.id.imgpatternvisible, R.id.imgpatternvibrate};
        String[] keys = {PreferenceKeys.relockAppAfterScreenKey, PreferenceKeys.lockNewAppKey,
                PreferenceKeys.lockPatternVisibleKey, PreferenceKeys.lockPatternVibrateKey};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(keys[i], view(images[i]).isSelected());
            click(rows[i]);
            assertEquals(keys[i], "0", pref(keys[i]));
        }
        open();
        for (int i = 0; i < rows.length; i++) {
            assertFalse(keys[i], view(images[i]).isSelected());
            click(images[i]);
            assertEquals(keys[i], "1", pref(keys[i]));
        }
    }

    private static boolean lockedInDb(String pkg) {
        LockDatabase db = new LockDatabase(app());
        db.open();
        Cursor c = db.queryWithSelection("local_lock_app_list", DbColumns.packageNameColumn + " == '" + pkg + "'");
        boolean found = c != null && c.getCount() > 0;
        db.close();
        return found;
    }

    @Test
    public void preventUninstallLocksAndUnlocksThePackageInstallers() {
        String[] installers = {"com.google.android.packageinstaller", "com.android.packageinstaller"};
        open();
        click(R.id.lnrpreventinstall);
        assertEquals("1", pref(PreferenceKeys.preventUninstallAppKey));
        for (String pkg : installers) {
            assertTrue(pkg, lockedInDb(pkg) && AppLockService.lockedPackages.contains(pkg));
        }
        assertTrue(AppLockService.lockedPackages.contains("com.android.settings"));
        click(R.id.imgpreuninstall);
        assertEquals("0", pref(PreferenceKeys.preventUninstallAppKey));
        for (String pkg : installers) {
            assertFalse(pkg, lockedInDb(pkg) || AppLockService.lockedPackages.contains(pkg));
        }
    }

    @Test
    public void screenRowsOpenTheirScreensAndFollowTheirBroadcasts() {
        open();
        click(R.id.lnruninstallableapplock);
        Intent admin = started();
        assertEquals("com.android.settings.DeviceAdminAdd", admin.getComponent().getClassName());
        assertEquals(new ComponentName(app(), DeviceAdmin.class),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        for (String on : new String[]{"1", "0"}) {
            app().sendBroadcast(new Intent("non_remo_app_receiver").putExtra("OnOrOff", on));
            idle();
            assertEquals(on.equals("1"), view(R.id.imgnonremovableapp).isSelected());
            assertEquals(on, pref(PreferenceKeys.nonRemovableAppLockKey));
        }

        click(R.id.lnrhideapp);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                nextStarted(HideAppIconHelpActivity.class).getFlags());
        prefs().edit().putString(PreferenceKeys.hideAppKey, "1").commit();
        app().sendBroadcast(new Intent("updateHideApp"));
        idle();
        assertTrue(view(R.id.imghideapp).isSelected());

        click(R.id.lnrmask);
        nextStarted(MagicScreenLockActivity.class);
        click(R.id.imgmask);
        nextStarted(MagicScreenLockActivity.class);
        click(R.id.imgfoolsnooper);
        nextStarted(FoolSnooperActivity.class);
        prefs().edit().putString(PreferenceKeys.maskKey, "1").putString(PreferenceKeys.maskFunScreenKey, "2")
                .putString(PreferenceKeys.foolSnooperOnOffKey, "1").putString(PreferenceKeys.foolSnooperScreenKey, "1")
                .commit();
        dashboard.pause().resume();
        click(R.id.imgmask);
        click(R.id.imgfoolsnooper);
        assertNull(started());
        assertEquals("0", pref(PreferenceKeys.maskKey));
        assertEquals("", pref(PreferenceKeys.maskFunScreenKey));
        assertTrue(prefs().getBoolean(PreferenceKeys.backgroundThemeChangePerfectKey, false));
        assertEquals("0", pref(PreferenceKeys.foolSnooperOnOffKey));
        assertEquals("0", pref(PreferenceKeys.foolSnooperScreenKey));
    }

    private static View guide(ShadowWindowManagerImpl wm, Intent start) {
        assertEquals(StepWindowService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(StepWindowService.class, start).create().startCommand(0, 1);
        return wm.getViews().get(wm.getViews().size() - 1);
    }

    @Test
    public void powerSaveOpensAccessibilityWithGuideAndFollowsTheService() throws Exception {
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) app().getSystemService(Context.WINDOW_SERVICE));
        open();
        click(R.id.lnrpowersavemode);
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", started().getAction());
        View overlay = guide(wm, shadowOf(app()).getNextStartedService());
        assertEquals(str(R.string.ON), ((TextView) overlay.findViewById(R.id.txton)).getText().toString());
        overlay.performClick();
        assertFalse(wm.getViews().contains(overlay));

        ServiceController<MyAccessibilityService> access = Robolectric.buildService(MyAccessibilityService.class).create();
        Method connected = MyAccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(access.get());
        idle();
        assertTrue(prefs().getBoolean(PreferenceKeys.batteryOptimizeKey, false));
        assertTrue(view(R.id.imgdescrease).isSelected());
        click(R.id.imgdescrease);
        overlay = guide(wm, shadowOf(app()).getNextStartedService());
        assertEquals(str(R.string.OFF), ((TextView) overlay.findViewById(R.id.txton)).getText().toString());

        access.destroy();
        idle();
        assertFalse(prefs().getBoolean(PreferenceKeys.batteryOptimizeKey, true));
        assertFalse(view(R.id.imgdescrease).isSelected());
    }

    @Test
    public void drawerOpensAboutAndSendsRateShareAndMoreAppsIntents() {
        DashboardActivity d = open();
        d.findViewById(R.id.imgaboutus).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted(AboutActivity.class)).setup().get();
        assertEquals("VERSION 1.0", ((TextView) about.findViewById(R.id.txtversion)).getText().toString());

        d.findViewById(R.id.imgrateus).performClick();
        Intent rate = started();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.ixnotix.applock"), rate.getData());

        d.findViewById(R.id.imgshare).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(str(R.string.share_text) + " " + AppConfig.storeUrl, share.getStringExtra(Intent.EXTRA_TEXT));

        d.findViewById(R.id.imgmoreapps).performClick();
        Intent more = started();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString().startsWith("market://search?q=pub:"));
    }

    @Test
    public void rateDialogComesOnTheFifthVisitOnline() {
        prefs().edit().putInt("rateus_count", 3).commit();
        open();
        idleFor(3000);
        assertNull(ShadowDialog.getLatestDialog());
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        open();
        idleFor(3000);
        assertEquals(5, prefs().getInt("rateus_count", 0));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(cm).setActiveNetworkInfo(online);
        open();
        idleFor(2900);
        assertNull(ShadowDialog.getLatestDialog());
        idleFor(100);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, prefs().getInt("rateus_count", -2));
        assertNull(started());

        prefs().edit().putInt("rateus_count", 4).commit();
        open();
        idleFor(3000);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(-1, prefs().getInt("rateus_count", 0));
        assertEquals(Uri.parse("market://details?id=com.ixnotix.applock"), started().getData());
        open();
        idleFor(3000);
        assertEquals(-1, prefs().getInt("rateus_count", 0));
        assertSame(rate, ShadowDialog.getLatestDialog());
    }
}
