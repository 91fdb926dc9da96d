package com.ixnotix.applock;

import static com.ixnotix.applock.TestSupport.app;
import static com.ixnotix.applock.TestSupport.drawPattern;
import static com.ixnotix.applock.TestSupport.idle;
import static com.ixnotix.applock.TestSupport.idleFor;
import static com.ixnotix.applock.TestSupport.nextStarted;
import static com.ixnotix.applock.TestSupport.otherApp;
import static com.ixnotix.applock.TestSupport.prefs;
import static com.ixnotix.applock.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.app.common.PreferenceKeys;
import com.app.pinlockview.PinLockView;
import com.app.receiver.AppLockService;
import com.app.views.FingerPrintStateView;
import com.ixnotix.applock.server.BackendHost;
import com.ixnotix.applock.server.BackendServer;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = LockTypesTest.ValidSurfaceView.class)
public class LockTypesTest {
    private static final String POINTS = "[{\"left\":0,\"top\":200,\"right\":100,\"bottom\":300},"
            + "{\"left\":200,\"top\":400,\"right\":300,\"bottom\":500},{\"left\":400,\"top\":600,\"right\":500,\"bottom\":700}]";
    private static final int[] SEVEN = {100, 100, 600, 100, 600, 600};
    private static final int[] VEE = {100, 100, 350, 600, 600, 100};

    /** Robolectric's SurfaceHolder has no Surface; the picture screens record taps only on a valid one. */
    @Implements(SurfaceView.class)
    public static class ValidSurfaceView extends ShadowSurfaceView {
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendHost.startAndPointApp();
        shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), new ColorDrawable());
        clearStarted();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pinIsSetFromTheDashboardAndUnlocksTheLockScreen() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        clearStarted();
        dashboard.findViewById(R.id.lnrpin).performClick();
        LockTypeActivity types = startNext(LockTypeActivity.class);
        assertEquals(1, ((ViewPager) types.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(types.getString(R.string.set_pin), text(button(types, 1)));
        button(types, 1).performClick();
        Activity createPin = startNext(CreatePinActivity.class);
        keys(createPin, "12X234");
        keys(createPin, "1234");
        idleFor(600);
        assertTrue(createPin.isFinishing());
        assertEquals("1234", pref(PreferenceKeys.pinLockStringKey));
        assertEquals("0", pref(PreferenceKeys.lockTypeKey));
        assertEquals(types.getString(R.string.change_pin), text(button(types, 1)));
        assertEquals(types.getString(R.string.set_pattern), text(button(types, 0)));
        assertTrue(dashboard.findViewById(R.id.imgpin).isSelected() && !dashboard.findViewById(R.id.imgpattern).isSelected());

        Activity lock = lockScreen();
        keys(lock, "4321");
        assertUnlocked(false);
        idleFor(1100);
        keys(lock, "1234");
        assertUnlocked(true);

        dashboard.getSupportFragmentManager().findFragmentByTag("android:switcher:2131689618:1").getView()
                .findViewById(R.id.lnrlocktype).performClick();
        LockTypeActivity current = startNext(LockTypeActivity.class);
        assertFalse(current.getIntent().hasExtra("lock_type"));
        assertEquals(1, ((ViewPager) current.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void patternIsSetOnItsPageAndUnlocksTheLockScreen() {
        put(PreferenceKeys.lockTypeKey, "0");
        LockTypeActivity types = lockTypes("1");
        button(types, 0).performClick();
        Activity create = startNext(CreatePatternActivity.class);
        drawPattern(create.findViewById(R.id.pl_pattern), 0, 1, 2, 5, 8);
        drawPattern(create.findViewById(R.id.pl_pattern), 0, 1, 2, 5, 8);
        idleFor(600);
        assertTrue(create.isFinishing());
        assertEquals("1", pref(PreferenceKeys.lockTypeKey));
        assertEquals(types.getString(R.string.change_pattern), text(button(types, 0)));

        View grid = lockScreen().findViewById(R.id.pl_pattern_pass);
        drawPattern(grid, 0, 1, 2, 5);
        assertUnlocked(false);
        idleFor(2100);
        drawPattern(grid, 0, 1, 2, 5, 8);
        assertUnlocked(true);
    }

    @Test
    public void passwordIsSetOnItsPageAndUnlocksTheLockScreen() {
        button(lockTypes("2"), 2).performClick();
        Activity create = startNext(CreatePasswordActivity.class);
        type(create, "secret");
        type(create, "secret");
        idleFor(600);
        assertTrue(create.isFinishing());
        assertEquals("secret", pref(PreferenceKeys.passwordLockStringKey));
        assertEquals("2", pref(PreferenceKeys.lockTypeKey));

        Activity lock = lockScreen();
        type(lock, "secreT");
        assertUnlocked(false);
        type(lock, "secret");
        assertUnlocked(true);
    }

    @Test
    public void pictureIsSetOnItsPageAndUnlocksTheLockScreen() {
        button(lockTypes("3"), 3).performClick();
        Activity create = startNext(CreatePictureLockActivity.class);
        View surface = touchLayer(create);
        tap(surface, 100, 200, 300, 400, 500, 600);
        tap(surface, 110, 210, 290, 390, 520, 620);
        idleFor(600);
        assertTrue(create.isFinishing());
        assertEquals("3", pref(PreferenceKeys.lockTypeKey));

        View touch = touchLayer(lockScreen());
        tap(touch, 100, 200, 300, 400, 500, 900);
        assertUnlocked(false);
        tap(touch, 100, 200, 300, 400, 500, 600);
        assertUnlocked(true);
    }

    @Test
    public void paintIsSetOnItsPageAndUnlocksTheLockScreen() {
        button(lockTypes("4"), 4).performClick();
        Activity create = startNext(CreatePaintLockActivity.class);
        stroke(create, SEVEN);
        stroke(create, SEVEN);
        idleFor(600);
        assertTrue(create.isFinishing());
        assertEquals("4", pref(PreferenceKeys.lockTypeKey));

        Activity lock = lockScreen();
        stroke(lock, VEE);
        assertUnlocked(false);
        stroke(lock, SEVEN);
        assertUnlocked(true);
    }

    @Test
    public void pinIsChangedFromItsAppliedPage() {
        put(PreferenceKeys.lockTypeKey, "0", PreferenceKeys.pinLockStringKey, "1234");
        button(lockTypes("0"), 1).performClick();
        Activity change = startNext(ChangePinActivity.class);
        keys(change, "9999");
        assertMessage(change, R.id.txt_pin_msg, R.string.wrong_pin);
        idleFor(1100);
        keys(change, "1234");
        assertMessage(change, R.id.txt_pin_msg, R.string.set_new_pin);
        keys(change, "5678");
        keys(change, "5678");
        idleFor(600);
        assertTrue(change.isFinishing());
        assertEquals("5678", pref(PreferenceKeys.pinLockStringKey));
        assertEquals("0", pref(PreferenceKeys.lockTypeKey));
    }

    @Test
    public void patternPasswordPictureAndPaintAreChangedFromTheirAppliedPages() {
        put(PreferenceKeys.setPatternKey, "[(row=0,clmn=0), (row=0,clmn=1), (row=0,clmn=2), (row=1,clmn=2)]");
        button(lockTypes("1"), 0).performClick();
        Activity pattern = startNext(ChangePatternActivity.class);
        View grid = pattern.findViewById(R.id.pl_pattern_change_patt);
        drawPattern(grid, 0, 3, 6, 7);
        assertMessage(pattern, R.id.txt_pattern_msg, R.string.pl_wrong_pattern);
        drawPattern(grid, 0, 1, 2, 5);
        drawPattern(grid, 6, 7, 8, 5);
        drawPattern(grid, 6, 7, 8, 4);
        drawPattern(grid, 6, 7, 8, 5);
        idleFor(1600);
        assertTrue(pattern.isFinishing());
        assertEquals("[(row=2,clmn=0), (row=2,clmn=1), (row=2,clmn=2), (row=1,clmn=2)]", pref(PreferenceKeys.setPatternKey));

        put(PreferenceKeys.lockTypeKey, "2", PreferenceKeys.passwordLockStringKey, "oldpw");
        button(lockTypes("2"), 2).performClick();
        Activity password = startNext(ChangePasswordActivity.class);
        type(password, "guess");
        assertMessage(password, R.id.txt_password_msg, R.string.wrong_confirm_password);
        idleFor(2100);
        type(password, "oldpw");
        type(password, "newpw");
        type(password, "newpw");
        idleFor(600);
        assertTrue(password.isFinishing());
        assertEquals("newpw", pref(PreferenceKeys.passwordLockStringKey));

        put(PreferenceKeys.lockTypeKey, "3", PreferenceKeys.touchPointStringKey, POINTS);
        button(lockTypes("3"), 3).performClick();
        Activity picture = startNext(ChangePictureLockActivity.class);
        View surface = touchLayer(picture);
        tap(surface, 100, 200, 300, 400, 500, 900);
        assertMessage(picture, R.id.txt_picture_msg, R.string.wrong_current_touch);
        tap(surface, 100, 200, 300, 400, 500, 600);
        tap(surface, 600, 100, 400, 100, 200, 100);
        tap(surface, 600, 100, 400, 100, 200, 100);
        idleFor(600);
        assertTrue(picture.isFinishing());
        assertTrue(pref(PreferenceKeys.touchPointStringKey).contains("\"left\":500.0,\"right\":0.0"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("\"left\":500.0"));
        }

        put(PreferenceKeys.lockTypeKey, "4");
        stroke(Robolectric.buildActivity(CreatePaintLockActivity.class).setup().get(), SEVEN);
        button(lockTypes("4"), 4).performClick();
        Activity paint = startNext(ChangePaintLockActivity.class);
        stroke(paint, VEE);
        assertMessage(paint, R.id.txt_paint_msg, R.string.drawing_not_match_try_again);
        stroke(paint, SEVEN);
        stroke(paint, VEE);
        stroke(paint, VEE);
        assertTrue(paint.isFinishing());
        stroke(lockScreen(), VEE);
        assertUnlocked(true);
    }

    @Test
    public void paintChangeLeftBeforeItsConfirmationKeepsTheOldDrawing() {
        put(PreferenceKeys.lockTypeKey, "4");
        stroke(Robolectric.buildActivity(CreatePaintLockActivity.class).setup().get(), SEVEN);
        button(lockTypes("4"), 4).performClick();
        Activity paint = startNext(ChangePaintLockActivity.class);
        stroke(paint, SEVEN);
        stroke(paint, VEE);
        paint.finish();
        stroke(lockScreen(), SEVEN);
        assertUnlocked(true);
    }

    @Test
    public void patternConfirmationRedrawnRightAfterAMistakeIsSaved() {
        Activity create = open(CreatePatternActivity.class, new Intent().putExtra("apply", "apply"));
        View grid = create.findViewById(R.id.pl_pattern);
        drawPattern(grid, 0, 1, 2, 5);
        drawPattern(grid, 0, 1, 2, 4);
        idleFor(700);
        drawPattern(grid, 0, 1, 2, 5);
        idleFor(600);
        assertTrue(create.isFinishing());
        assertEquals("[(row=0,clmn=0), (row=0,clmn=1), (row=0,clmn=2), (row=1,clmn=2)]", pref(PreferenceKeys.setPatternKey));
    }

    @Test
    public void createScreensRejectShortAndMismatchedSecrets() {
        Intent apply = new Intent().putExtra("apply", "apply");
        Activity pattern = open(CreatePatternActivity.class, apply);
        View grid = pattern.findViewById(R.id.pl_pattern);
        drawPattern(grid, 0, 1, 2);
        assertMessage(pattern, R.id.txt_pattern_msg, R.string.pl_pattern_too_short);
        idleFor(1100);
        drawPattern(grid, 0, 1, 2, 5);
        assertMessage(pattern, R.id.txt_pattern_msg, R.string.pl_confirm_pattern);
        drawPattern(grid, 0, 1, 2, 4);
        assertMessage(pattern, R.id.txt_pattern_msg, R.string.pl_wrong_pattern);

        Activity pin = open(CreatePinActivity.class, apply);
        keys(pin, "12341243");
        assertMessage(pin, R.id.txt_pin_msg, R.string.pin_not_match);

        Activity password = open(CreatePasswordActivity.class, apply);
        type(password, "abc");
        assertMessage(password, R.id.txt_password_msg, R.string.minimum_character);
        type(password, "abcd");
        type(password, "abce");
        assertMessage(password, R.id.txt_password_msg, R.string.password_not_match);

        Activity picture = open(CreatePictureLockActivity.class, apply);
        tap(touchLayer(picture), 100, 200, 300, 400, 500, 600);
        tap(touchLayer(picture), 100, 200, 300, 400, 500, 701);
        assertMessage(picture, R.id.txt_picture_msg, R.string.points_not_match);

        Activity paint = open(CreatePaintLockActivity.class, apply);
        stroke(paint, SEVEN);
        stroke(paint, VEE);
        assertMessage(paint, R.id.txt_paint_msg, R.string.drawing_not_match_try_again);

        idleFor(2100);
        for (Activity a : new Activity[] {pattern, pin, password, picture, paint}) {
            assertFalse(a.getClass().getSimpleName(), a.isFinishing());
        }
        assertEquals("", pref(PreferenceKeys.setPatternKey) + pref(PreferenceKeys.pinLockStringKey)
                + pref(PreferenceKeys.passwordLockStringKey) + pref(PreferenceKeys.touchPointStringKey));
        assertEquals("1", prefs().getString(PreferenceKeys.lockTypeKey, "1"));
    }

    @Test
    public void pictureLockAcceptsEachTapOnlyInsideItsBoxInOrder() {
        put(PreferenceKeys.lockTypeKey, "3", PreferenceKeys.touchPointStringKey, POINTS);
        Activity lock = lockScreen();
        tap(touchLayer(lock), 300, 400, 100, 200, 500, 600);
        assertUnlocked(false);
        tap(touchLayer(lock), 100, 200, 300, 400, 601, 600);
        assertUnlocked(false);
        assertMessage(lock, R.id.txt_picture_msg, R.string.wrong_current_touch);
        put(PreferenceKeys.touchNumberKey, "4");
        tap(touchLayer(lock), 100, 200, 300, 400, 500, 600, 500, 600);
        assertUnlocked(false);
        put(PreferenceKeys.touchNumberKey, "3");
        tap(touchLayer(lock), 0, 100, 400, 500, 600, 700);
        assertUnlocked(true);
    }

    @Test
    public void lockTypePagesSaveTheirOptions() throws Exception {
        LockTypeActivity types = lockTypes("1");
        page(types, 0).findViewById(R.id.imgpatternvibrate).performClick();
        assertEquals("0", pref(PreferenceKeys.lockPatternVibrateKey));
        page(types, 0).findViewById(R.id.imgpatternvibrate).performClick();
        assertEquals("1", pref(PreferenceKeys.lockPatternVibrateKey));
        page(types, 1).findViewById(R.id.imgpatternvibrate).performClick();
        assertEquals("0", pref(PreferenceKeys.lockPatternVibrateKey));

        View picturePage = page(types, 3);
        picturePage.findViewById(R.id.lnrtouchvisible).performClick();
        assertFalse(prefs().getBoolean(PreferenceKeys.touchPointVisibleKey, true));
        picturePage.findViewById(R.id.lnrtouch).performClick();
        chooseItem("4");
        assertEquals("4", pref(PreferenceKeys.touchNumberKey));
        String type = pref(PreferenceKeys.lockTypeKey);
        otherApp().sendBroadcast(new Intent("UpdateTouchPointText").putExtra("point", "6"));
        otherApp().sendBroadcast(new Intent("updatePictureApplied"));
        idle();
        assertEquals("another app changes neither", "4", pref(PreferenceKeys.touchNumberKey));
        assertEquals(type, pref(PreferenceKeys.lockTypeKey));

        put(PreferenceKeys.lockTypeKey, "3");
        picturePage.findViewById(R.id.lnrtouch).performClick();
        chooseItem("2");
        Intent recapture = nextStarted(CreatePictureLockActivity.class);
        assertEquals("2", recapture.getStringExtra("change"));
        View surface = touchLayer(open(CreatePictureLockActivity.class, recapture));
        tap(surface, 100, 200, 300, 400);
        tap(surface, 100, 200, 300, 400);
        idleFor(600);
        assertEquals("2", pref(PreferenceKeys.touchNumberKey));
        assertEquals("2", text(picturePage.findViewById(R.id.txttouch)));
        tap(touchLayer(lockScreen()), 100, 200, 300, 400);
        assertUnlocked(true);
    }

    @Test
    public void outdatedThemeTurnsEveryPageButtonIntoAnUpdateLink() {
        PackageInfo theme = new PackageInfo();
        theme.packageName = "com.ixnotix.applock.theme.blue";
        theme.versionCode = 1;
        theme.applicationInfo = new ApplicationInfo();
        theme.applicationInfo.packageName = theme.packageName;
        shadowOf(app().getPackageManager()).installPackage(theme);
        put(PreferenceKeys.themePackageNameKey, theme.packageName, "current_theme_version", "2");
        LockTypeActivity types = lockTypes("1");
        for (int n = 0; n < 5; n++) {
            assertEquals(types.getString(R.string.please_update_theme), text(button(types, n)));
        }
        button(types, 4).performClick();
        assertEquals("market://details?id=" + theme.packageName, started().getDataString());
        assertTrue(types.isFinishing());
    }

    @Test
    public void fingerprintIsTurnedOnInSettingsAndUnlocksTheLockScreens() {
        ShadowFingerprintManager sensor = Shadow.extract(app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Robolectric.buildActivity(SplashActivity.class).create();
        assertTrue(prefs().getBoolean(PreferenceKeys.fingerPrintAvailableKey, false));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        View row = dashboard.getSupportFragmentManager().findFragmentByTag("android:switcher:2131689618:1")
                .getView().findViewById(R.id.lnrfinger);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        assertFalse(prefs().getBoolean(PreferenceKeys.fingerPrintKey, false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        sensor.setDefaultFingerprints(1);
        row.performClick();
        assertTrue(prefs().getBoolean(PreferenceKeys.fingerPrintKey, false));

        FingerPrintStateView state = lockScreen().findViewById(R.id.fingerprintstateview);
        assertEquals(View.VISIBLE, state.getVisibility());
        sensor.authenticationFails();
        assertEquals(R.drawable.finger_wrong, art(state));
        assertUnlocked(false);
        idleFor(1600);
        assertEquals(R.drawable.finger_off, art(state));
        sensor.authenticationSucceeds();
        assertEquals(R.drawable.finger_on, art(state));
        assertUnlocked(true);

        FingerPrintStateView lockedOut = lockScreen().findViewById(R.id.fingerprintstateview);
        FingerprintManager.AuthenticationCallback callback =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked out");
        assertUnlocked(false);
        idleFor(1600);
        assertEquals(R.drawable.finger_wrong, art(lockedOut));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        put(PreferenceKeys.lockTypeKey, "0");
        Robolectric.buildService(AppLockService.class).create();
        AppLockService.showPinLock(app().getPackageName());
        idle();
        assertTrue(startNext(FingerPrintLockActivity.class).isFinishing());
        PinLockView overlay = overlay();
        sensor.authenticationSucceeds();
        idleFor(300);
        assertEquals(R.drawable.finger_on, art(overlay.findViewById(R.id.fingerprintstateview)));
        assertNull(overlay());
    }

    private static PinLockView overlay() {
        WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        PinLockView found = null;
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
            found = found != null ? found : find(view, PinLockView.class);
        }
        return found;
    }

    private static void put(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            prefs().edit().putString(keyValues[i], keyValues[i + 1]).commit();
        }
    }

    private static String pref(String key) {
        return prefs().getString(key, "");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void assertMessage(Activity activity, int viewId, int stringId) {
        assertEquals(activity.getString(stringId), text(activity.findViewById(viewId)));
    }

    private static void chooseItem(String item) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        int position = Arrays.asList(app().getResources().getStringArray(R.array.touch_items)).indexOf(item);
        list.performItemClick(null, position, position);
        idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void clearStarted() {
        while (started() != null) {
        }
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static LockTypeActivity lockTypes(String type) {
        Intent intent = new Intent(app(), LockTypeActivity.class).putExtra("lock_type", type);
        LockTypeActivity activity = open(LockTypeActivity.class, intent);
        idle();
        return activity;
    }

    private static View page(LockTypeActivity activity, int n) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:2131689708:" + n).getView();
    }

    private static View button(LockTypeActivity activity, int n) {
        return page(activity, n).findViewById(n == 3 ? R.id.txtchangepassword : R.id.txtchangepin);
    }

    private static Activity lockScreen() {
        Intent intent = new Intent(app(), LockActivity.class).putExtra("pkg", app().getPackageName());
        Activity lock = open(LockActivity.class, intent);
        idle();
        clearStarted();
        return lock;
    }

    private static void assertUnlocked(boolean expected) {
        idleFor(300);
        Intent next = started();
        if (expected) {
            assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        } else {
            assertNull(next);
        }
    }

    private static void keys(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            String name = c == 'X' ? "imgnumclear" : "imgnum" + c;
            activity.findViewById(activity.getResources().getIdentifier(name, "id", app().getPackageName())).performClick();
        }
        idle();
    }

    private static void type(Activity activity, String text) {
        EditText input = activity.findViewById(R.id.edtpassword);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private static View touchLayer(Activity activity) {
        ViewGroup main = activity.findViewById(R.id.lnrmain);
        return main.getChildAt(main.getChildCount() - 1);
    }

    private static void tap(View view, int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[i], xy[i + 1], 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[i], xy[i + 1], 0));
            idleFor(150);
        }
    }

    private static void stroke(Activity activity, int[] xy) {
        GestureOverlayView overlay = activity.findViewById(R.id.gestureOverlayView);
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            for (int s = 1; s <= 10; s++) {
                t += 10;
                overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                        xy[i - 2] + (xy[i] - xy[i - 2]) * s / 10f, xy[i - 1] + (xy[i + 1] - xy[i - 1]) * s / 10f, 0));
            }
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        idle();
    }

    private static int art(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
