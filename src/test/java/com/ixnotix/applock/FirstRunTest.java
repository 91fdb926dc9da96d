package com.ixnotix.applock;

import static com.ixnotix.applock.TestSupport.app;
import static com.ixnotix.applock.TestSupport.drawPattern;
import static com.ixnotix.applock.TestSupport.idle;
import static com.ixnotix.applock.TestSupport.idleFor;
import static com.ixnotix.applock.TestSupport.nextStarted;
import static com.ixnotix.applock.TestSupport.otherApp;
import static com.ixnotix.applock.TestSupport.prefs;
import static com.ixnotix.applock.TestSupport.startNext;
import static com.ixnotix.applock.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.common.PreferenceKeys;
import com.app.paintlockview.PaintLockView;
import com.app.passwordlockview.PasswordLockView;
import com.app.patternlockview.CreatePatternLockView;
import com.app.patternlockview.DefaultPatternLockView;
import com.app.patternlockview.ThemePatternLockView;
import com.app.patternview.ThemePatternView;
import com.app.picturelockview.PictureLockView;
import com.app.pinlockview.PinLockView;
import com.app.views.FingerPrintStateView;
import com.ixnotix.applock.server.BackendHost;
import com.ixnotix.applock.server.BackendServer;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private static final String PATTERN = Arrays.asList(ThemePatternView.Cell.of(0, 0), ThemePatternView.Cell.of(0, 1), ThemePatternView.Cell.of(0, 2), ThemePatternView.Cell.of(1, 2)).toString();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // statics of the app process; the sandbox keeps them from the previous test's activity
        for (String name : new String[] {"windowManager", "patternLockView"}) {
            Field f = ShowInstructionActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        server = BackendHost.startAndPointApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent launcherIntent() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        String target = app().getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        assertEquals(SplashActivity.class.getName(), target);
        return launcher.setClassName(app(), target);
    }

    private static CreatePatternLockView overlay() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (v instanceof CreatePatternLockView) return (CreatePatternLockView) v;
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ShowInstructionActivity splashToInstruction() {
        Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup();
        idleFor(3500);
        return startNext(ShowInstructionActivity.class);
    }

    private static void setLock() {
        prefs().edit().putBoolean(PreferenceKeys.patternSetKey, true).putString(PreferenceKeys.setPatternKey, PATTERN)
                .putString(PreferenceKeys.emailKey, "user@example.com").commit();
        shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), new ColorDrawable());
    }

    private static LockActivity ownLock() {
        return Robolectric.buildActivity(LockActivity.class,
                new Intent(app(), LockActivity.class).putExtra("pkg", app().getPackageName())).setup().get();
    }

    private static View lockView(LockActivity lock) {
        return ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int displayMode(View grid) throws Exception {
        Field f = grid.getClass().getSuperclass().getDeclaredField("displayMode");
        f.setAccessible(true);
        return f.getInt(grid);
    }

    private static void assertHomeStarted() {
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("HOME started", home);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void firstRunSetsPatternAndEmailThenOpensDashboard() throws Exception {
        ShowInstructionActivity instruction = splashToInstruction();
        CreatePatternLockView lock = overlay();
        assertNotNull("first-pattern overlay shown", lock);
        View grid = lock.findViewById(R.id.pl_pattern);
        assertEquals(app().getString(R.string.set_your_pattern), text(lock, R.id.txt_pattern_msg));
        drawPattern(grid, 0, 1, 2, 5);
        assertEquals(app().getString(R.string.pl_confirm_pattern), text(lock, R.id.txt_pattern_msg));
        drawPattern(grid, 0, 1, 2, 5);
        idleFor(600);
        assertEquals(PATTERN, prefs().getString(PreferenceKeys.setPatternKey, null));
        assertTrue(instruction.isFinishing());
        assertNull("overlay removed", overlay());

        CreateSecurityEmailActivity email = startNext(CreateSecurityEmailActivity.class);
        ((EditText) email.findViewById(R.id.edt_email)).setText("user@example.com");
        email.findViewById(R.id.edt_question).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ((EditText) email.findViewById(R.id.edt_answer)).setText("Rex");
        email.findViewById(R.id.txtsaveemail).performClick();
        waitFor("e-mail sent, screen closed", email::isFinishing);
        assertEquals("user@example.com", prefs().getString(PreferenceKeys.emailKey, null));
        assertEquals("What was the name of your first pet?", prefs().getString(PreferenceKeys.securityQuestionKey, null));
        assertEquals("Rex", prefs().getString(PreferenceKeys.securityAnswerKey, null));
        assertTrue(prefs().getBoolean(PreferenceKeys.patternSetKey, false));
        assertTrue(server.getStoredEmails().containsValue("user@example.com"));
        nextStarted(DashboardActivity.class);
    }

    @Test
    public void firstPatternRulesTooShortMismatchBack() {
        ShowInstructionActivity instruction = splashToInstruction();
        CreatePatternLockView lock = overlay();
        View grid = lock.findViewById(R.id.pl_pattern);
        drawPattern(grid, 0, 1, 2);
        assertEquals(app().getString(R.string.pl_pattern_too_short), text(lock, R.id.txt_pattern_msg));
        drawPattern(grid, 0, 1, 2, 5);
        drawPattern(grid, 0, 3, 6, 7);
        assertEquals(app().getString(R.string.pl_wrong_pattern), text(lock, R.id.txt_pattern_msg));
        idleFor(1100);
        drawPattern(grid, 0, 1, 2, 5);
        assertEquals("starts again after a mismatch", app().getString(R.string.pl_confirm_pattern),
                text(lock, R.id.txt_pattern_msg));
        idleFor(1000);
        assertFalse(prefs().contains(PreferenceKeys.setPatternKey));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(instruction.isFinishing());
        assertNull(overlay());

        prefs().edit().putString(PreferenceKeys.emailKey, "user@example.com").commit();
        splashToInstruction();
        lock = overlay();
        drawPattern(lock.findViewById(R.id.pl_pattern), 0, 3, 6, 7);
        drawPattern(lock.findViewById(R.id.pl_pattern), 0, 3, 6, 7);
        idleFor(600);
        assertEquals("[(row=0,clmn=0), (row=1,clmn=0), (row=2,clmn=0), (row=2,clmn=1)]",
                prefs().getString(PreferenceKeys.setPatternKey, null));
        nextStarted(DashboardActivity.class);
    }

    @Test
    public void rightConfirmationSoonAfterAMismatchSavesThePattern() {
        prefs().edit().putString(PreferenceKeys.emailKey, "user@example.com").commit();
        splashToInstruction();
        View grid = overlay().findViewById(R.id.pl_pattern);
        drawPattern(grid, 0, 1, 2, 5);
        drawPattern(grid, 0, 3, 6, 7);
        idleFor(700);
        drawPattern(grid, 0, 1, 2, 5);
        idleFor(600);
        assertEquals(PATTERN, prefs().getString(PreferenceKeys.setPatternKey, null));
        nextStarted(DashboardActivity.class);
    }

    @Test
    public void splashStartUpWorkAndServerConfig() throws Exception {
        Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup();
        waitFor("awstart answered", () -> prefs().contains(PreferenceKeys.newThemePackageNameKey));
        assertFalse(prefs().getBoolean(PreferenceKeys.fingerPrintAvailableKey, true));
        assertTrue(prefs().getString("screen_information", "").contains(" X "));
        assertTrue(prefs().getString("last_user_update", "").matches("\\d\\d-\\d\\d-\\d{4}"));
        assertTrue(prefs().getString(PreferenceKeys.backupDirectoryKey, "").endsWith("(1;1.0)"));
        assertTrue("DB created", app().getDatabasePath("ApplockPackage").exists());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.ixnotix.applock.APPLOCK_INSTALLED".equals(i.getAction())));
        assertEquals("1.0", server.getLastStartParams().get("app_version"));
        assertEquals("com.ixnotix.applock.theme.globe", prefs().getString(PreferenceKeys.newThemePackageNameKey, null));
        assertEquals(11, prefs().getInt("interstitial_position", 0));
    }

    @Test
    public void instructionButtons() {
        ShowInstructionActivity instruction = splashToInstruction();
        instruction.findViewById(R.id.txtgoto).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.fromParts("package", app().getPackageName(), null), settings.getData());
        instruction.findViewById(R.id.txthelp).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(app().getString(R.string.help_me_email), mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(" with Android "));
        instruction.findViewById(R.id.txthow).performClick();
        ShowWindowManagerInstructionActivity how = startNext(ShowWindowManagerInstructionActivity.class);
        for (int i = 0; i < 60 && !how.isFinishing(); i++) idleFor(500);
        assertTrue("demo finishes by itself", how.isFinishing());
    }

    @Test
    public void nextLaunchUnlocksWithPatternToDashboard() {
        setLock();
        Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup();
        idleFor(3500);
        Intent toLock = nextStarted(LockActivity.class);
        assertEquals(app().getPackageName(), toLock.getStringExtra("pkg"));
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, toLock).setup().get();
        View view = lockView(lock);
        assertTrue(view instanceof DefaultPatternLockView);
        assertEquals(app().getString(R.string.app_name), text(view, R.id.txtappname));
        drawPattern(view.findViewById(R.id.pl_pattern_pass), 0, 1, 2, 5);
        Intent dash = nextStarted(DashboardActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                dash.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(dash.hasExtra("theme"));
    }

    @Test
    public void wrongPatternShowsWrongStateAndCountsAttempts() throws Exception {
        setLock();
        prefs().edit().putString(PreferenceKeys.foolSnooperOnOffKey, "1")
                .putString(PreferenceKeys.wrongAttemptCountKey, "2").commit();
        View grid = lockView(ownLock()).findViewById(R.id.pl_pattern_pass);
        drawPattern(grid, 0, 3, 6, 7);
        assertEquals("wrong (red) state", 2, displayMode(grid));
        assertNull("one wrong attempt is below the limit", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        idleFor(2100);
        assertEquals("reset after 2 s", 0, displayMode(grid));
        drawPattern(grid, 0, 3, 6, 7);
        assertHomeStarted();
        idleFor(2100);
        drawPattern(grid, 0, 1, 2, 5);
        nextStarted(DashboardActivity.class);
    }

    @Test
    public void lockActivityShowsTheLockOfTheCurrentType() {
        setLock();
        String theme = "com.ixnotix.applock.theme.globe";
        prefs().edit().putString(PreferenceKeys.themePackageNameKey, theme).commit();
        assertTrue("theme not installed", lockView(ownLock()) instanceof DefaultPatternLockView);
        PackageInfo info = new PackageInfo();
        info.packageName = theme;
        shadowOf(app().getPackageManager()).installPackage(info);
        View themed = lockView(ownLock());
        assertTrue(themed instanceof ThemePatternLockView);
        drawPattern(themed.findViewById(R.id.pl_pattern_pass), 0, 1, 2, 5);
        nextStarted(DashboardActivity.class);

        prefs().edit().remove(PreferenceKeys.themePackageNameKey).commit();
        Class<?>[] views = {PinLockView.class, null, PasswordLockView.class, PictureLockView.class, PaintLockView.class};
        for (int type : new int[] {0, 2, 3, 4}) {
            prefs().edit().putString(PreferenceKeys.lockTypeKey, "" + type).commit();
            assertEquals(views[type], lockView(ownLock()).getClass());
        }
    }

    @Test
    public void launcherLinkOpensTheSameLock() {
        setLock();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://applock.ixnotix.com/open"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LauncherActivity.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
        assertTrue(launcher.isFinishing());
        LockActivity lock = startNext(LockActivity.class);
        drawPattern(lockView(lock).findViewById(R.id.pl_pattern_pass), 0, 1, 2, 5);
        nextStarted(DashboardActivity.class);
    }

    @Test
    public void themeExtraIsForwardedToDashboard() {
        setLock();
        Robolectric.buildActivity(SplashActivity.class, launcherIntent().putExtra("theme", "theme")).setup();
        idleFor(3500);
        LockActivity lock = startNext(LockActivity.class);
        drawPattern(lockView(lock).findViewById(R.id.pl_pattern_pass), 0, 1, 2, 5);
        assertEquals("theme", nextStarted(DashboardActivity.class).getStringExtra("theme"));
    }

    @Test
    public void fingerprintUnlocks() {
        setLock();
        prefs().edit().putBoolean(PreferenceKeys.fingerPrintAvailableKey, true)
                .putBoolean(PreferenceKeys.fingerPrintKey, true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fm = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        FingerPrintStateView state = lockView(ownLock()).findViewById(R.id.fingerprintstateview);
        assertEquals(View.VISIBLE, state.getVisibility());
        fm.authenticationFails();
        idle();
        assertEquals(R.drawable.finger_wrong, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        fm.authenticationSucceeds();
        idle();
        nextStarted(DashboardActivity.class);
    }

    @Test
    public void backKeyGoesHomeAndCloseBroadcastFinishes() throws Exception {
        setLock();
        LockActivity lock = ownLock();
        lockView(lock).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertHomeStarted();
        assertFalse(lock.isFinishing());
        otherApp().sendBroadcast(new Intent("closeactivity"));
        idle();
        assertFalse("another app can't close the lock screen", lock.isFinishing());
        app().sendBroadcast(new Intent("closeactivity"));
        idle();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void securityEmailRules() {
        AccountManager am = AccountManager.get(app());
        shadowOf(am).addAccount(new Account("not an email", "com.other"));
        shadowOf(am).addAccount(new Account("me@example.com", "com.google"));
        CreateSecurityEmailActivity screen = Robolectric.buildActivity(CreateSecurityEmailActivity.class,
                new Intent(app(), CreateSecurityEmailActivity.class)).setup().get();
        EditText email = screen.findViewById(R.id.edt_email);
        EditText answer = screen.findViewById(R.id.edt_answer);
        View save = screen.findViewById(R.id.txtsaveemail);
        assertEquals("prefilled from the first e-mail account", "me@example.com", email.getText().toString());
        email.setText("");
        save.performClick();
        assertEquals(app().getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        email.setText("me@example");
        save.performClick();
        assertEquals(app().getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        email.setText("me@example.com");
        answer.setText("Rex");
        save.performClick();
        assertEquals(app().getString(R.string.sec_que_error), ShadowToast.getTextOfLatestToast());
        answer.setText("");
        screen.findViewById(R.id.edt_question).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        save.performClick();
        assertEquals(app().getString(R.string.sec_ans_error), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(PreferenceKeys.emailKey));
        assertFalse(prefs().getBoolean(PreferenceKeys.patternSetKey, false));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        for (NetworkInfo n : ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        answer.setText("Blue");
        save.performClick();
        assertTrue(prefs().getBoolean(PreferenceKeys.patternSetKey, false));
        nextStarted(DashboardActivity.class);
        assertTrue("offline: nothing sent", server.getRequests("awsaveemail").isEmpty());
    }
}
