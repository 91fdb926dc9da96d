package com.ixnotix.applock;

import static com.ixnotix.applock.TestSupport.app;
import static com.ixnotix.applock.TestSupport.drawPattern;
import static com.ixnotix.applock.TestSupport.idle;
import static com.ixnotix.applock.TestSupport.idleFor;
import static com.ixnotix.applock.TestSupport.prefs;
import static com.ixnotix.applock.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;
import com.app.intrudersphoto.FoolSnooperActivity;
import com.app.intrudersphoto.FoolView;
import com.app.magic.MagicScreenLockActivity;
import com.app.magic.PreviewFingerPrintActivity;
import com.app.magic.PreviewStoppedActivity;
import com.app.intrudersphoto.PhotoCaputreShowActivity;
import com.app.intrudersphoto.ShowIntrudersPhotoActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Issue 15: intruder selfies (jobs 59-61), magic masks (62-63), fool snooper (64-65), from Settings and the lock screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IntruderMaskFoolTest.PictureCamera.class)
public class IntruderMaskFoolTest {
    private static final String PATTERN = "[(row=0,clmn=0), (row=0,clmn=1), (row=0,clmn=2), (row=1,clmn=2)]";

    /** ShadowCamera whose picture callback delivers a real JPEG frame (the stock shadow delivers an empty array). */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @RealObject Camera real;
        static int pictures;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            pictures++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    @Before
    public void setUp() {
        ShadowCamera.clearCameraInfo();
        PictureCamera.pictures = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), new ColorDrawable(Color.RED));
        prefs().edit().putString(PreferenceKeys.setPatternKey, PATTERN).putBoolean(PreferenceKeys.patternSetKey, true).commit();
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    private static void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
    }

    private static DashboardActivity dashboard() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        return activity;
    }

    private static LockActivity lockScreen() {
        Intent intent = new Intent(app(), LockActivity.class).putExtra("pkg", app().getPackageName());
        LockActivity activity = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void drawWrong(LockActivity lock, int times) {
        for (int i = 0; i < times; i++) {
            drawPattern(lock.findViewById(R.id.pl_pattern_pass), 0, 3, 6, 7);
        }
    }

    private static List<View> windowViews() {
        WindowManager wm = (WindowManager) app().getSystemService(android.content.Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static SurfaceView cameraPreview() {
        return (SurfaceView) windowViews().stream().filter(v -> v instanceof SurfaceView).findFirst().orElse(null);
    }

    private static File[] photos() {
        File[] files = new File(Environment.getExternalStorageDirectory(), ".Applock").listFiles();
        return files == null ? new File[0] : files;
    }

    /** Lets the camera preview surface come up, as the device would, and waits for the photo to be written. */
    private static void completeCapture(SurfaceView preview) throws InterruptedException {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        idleFor(1100);
        waitFor("camera preview removed after saving", () -> cameraPreview() == null);
    }

    @Test
    public void settingsSwitchThenWrongPatternsTakeFrontCameraSelfie() throws Exception {
        addFrontCamera();
        DashboardActivity dash = dashboard();
        View toggle = dash.findViewById(R.id.imgphotocapture);
        toggle.performClick();
        assertEquals("1", prefs().getString(PreferenceKeys.photoCaptureIntrudersOnOffKey, ""));
        assertTrue(toggle.isSelected());
        dash.findViewById(R.id.lnrphotocapture).performClick();
        TestSupport.nextStarted(PhotoCaputreShowActivity.class);

        LockActivity lock = lockScreen();
        drawWrong(lock, 3);
        SurfaceView preview = cameraPreview();
        assertNotNull("front camera preview added on the third wrong attempt", preview);
        completeCapture(preview);

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, PictureCamera.pictures);
        File[] saved = photos();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("com\\.ixnotix\\.applock_\\d+\\.png"));
        assertTrue(saved[0].length() > 0);
        assertEquals("1", prefs().getString(PreferenceKeys.isIntruderPhotoAddedKey, ""));
    }

    private static boolean homeStarted() {
        Intent next;
        boolean home = false;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            home |= next.hasCategory(Intent.CATEGORY_HOME);
        }
        return home;
    }

    @Test
    public void noFrontCameraMeansNoSwitchAndNoCapture() {
        DashboardActivity dash = dashboard();
        dash.findViewById(R.id.imgphotocapture).performClick();
        assertEquals(app().getString(R.string.not_Front_CAmera), ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs().getString(PreferenceKeys.photoCaptureIntrudersOnOffKey, "0"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dash.findViewById(R.id.lnrphotocapture).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        prefs().edit().putString(PreferenceKeys.photoCaptureIntrudersOnOffKey, "1").commit();
        drawWrong(lockScreen(), 3);
        assertNull(cameraPreview());
    }

    @Test
    public void captureOncePerScreenAtThresholdAndLockOutWhenEarlierPhotoUnseen() throws Exception {
        addFrontCamera();
        prefs().edit().putString(PreferenceKeys.photoCaptureIntrudersOnOffKey, "1")
                .putString(PreferenceKeys.wrongAttemptCountKey, "2")
                .putString(PreferenceKeys.foolSnooperScreenKey, "1").commit();
        LockActivity lock = lockScreen();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        drawWrong(lock, 1);
        assertNull("below the wrong-attempt count", cameraPreview());
        drawWrong(lock, 1);
        SurfaceView preview = cameraPreview();
        assertNotNull(preview);
        assertFalse(homeStarted());
        completeCapture(preview);
        assertEquals(1, photos().length);

        drawWrong(lock, 1);
        idleFor(200);
        assertNull("one photo per lock screen", cameraPreview());
        assertTrue(homeStarted());
        assertEquals("fool screen over the lock", "1", foolScreen());

        LockActivity second = lockScreen();
        drawWrong(second, 2);
        assertNotNull("photo and lock-out together", cameraPreview());
        assertTrue(homeStarted());
        completeCapture(cameraPreview());
        assertEquals(2, photos().length);
    }

    private static File addPhoto(long millis) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), ".Applock");
        dir.mkdirs();
        File f = new File(dir, app().getPackageName() + "_" + millis + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        f.setLastModified(millis);
        return f;
    }

    @Test
    public void dashboardCardShowsNewestIntruderOpensListAndDeletes() throws Exception {
        long now = System.currentTimeMillis();
        addPhoto(now - 60000);
        addPhoto(now);
        prefs().edit().putString(PreferenceKeys.photoCaptureIntrudersOnOffKey, "1")
                .putString(PreferenceKeys.isIntruderPhotoAddedKey, "1").commit();
        DashboardActivity dash = dashboard();
        View card = dash.findViewById(R.id.lnrgointruders);
        waitFor("intruder card shown", () -> card.getVisibility() == View.VISIBLE);
        assertEquals("AppLock", ((TextView) card.findViewById(R.id.txtappname)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.txttime)).getText().toString().startsWith(app().getString(R.string.Today)));
        card.performClick();
        assertEquals(View.GONE, card.getVisibility());
        TestSupport.nextStarted(PhotoCaputreShowActivity.class);

        DashboardActivity again = dashboard();
        View card2 = again.findViewById(R.id.lnrgointruders);
        waitFor("intruder card shown", () -> card2.getVisibility() == View.VISIBLE);
        card2.findViewById(R.id.imgdelete).performClick();
        idleFor(2000);
        assertEquals(View.GONE, card2.getVisibility());
        assertEquals("0", prefs().getString(PreferenceKeys.isIntruderPhotoAddedKey, ""));
        assertEquals(2, photos().length);
        prefs().edit().putString(PreferenceKeys.isIntruderPhotoAddedKey, "1")
                .putString(PreferenceKeys.photoCaptureIntrudersOnOffKey, "0").commit();
        View card4 = dashboard().findViewById(R.id.lnrgointruders);
        idleFor(500);
        assertEquals("no card with selfies off", View.GONE, card4.getVisibility());
    }

    @Test
    public void intruderListNewestFirstOpensPhotoAndDeletesEach() throws Exception {
        long now = System.currentTimeMillis();
        File older = addPhoto(now - 120000);
        File newer = addPhoto(now);
        prefs().edit().putString(PreferenceKeys.isIntruderPhotoAddedKey, "1").commit();
        PhotoCaputreShowActivity list = Robolectric.buildActivity(PhotoCaputreShowActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.gridview);
        waitFor("photos listed", () -> grid.getAdapter().getCount() == 2);
        assertEquals("0", prefs().getString(PreferenceKeys.isIntruderPhotoAddedKey, ""));
        assertEquals(View.GONE, list.findViewById(R.id.txtNo_intruders_recorded).getVisibility());

        View first = grid.getAdapter().getView(0, null, grid);
        assertTrue(grid.performItemClick(first, 0, 0));
        Intent open = TestSupport.nextStarted(ShowIntrudersPhotoActivity.class);
        assertEquals(newer.getAbsolutePath(), open.getStringExtra("Url"));
        ShowIntrudersPhotoActivity photo = Robolectric.buildActivity(ShowIntrudersPhotoActivity.class, open).setup().get();
        assertEquals("AppLock", ((TextView) photo.findViewById(R.id.txtappname)).getText().toString());
        assertTrue(((TextView) photo.findViewById(R.id.txttime)).getText().toString().startsWith(app().getString(R.string.Today)));

        first.findViewById(R.id.imgdelete).performClick();
        assertFalse(newer.exists());
        assertEquals(1, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imgdelete).performClick();
        assertFalse(older.exists());
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtNo_intruders_recorded).getVisibility());

        assertTrue(Robolectric.buildActivity(ShowIntrudersPhotoActivity.class).setup().get().isFinishing());
    }

    @Test
    public void recycledIntruderRowShowsItsOwnPhotosIconAndTime() throws Exception {
        long now = System.currentTimeMillis(), earlier = now - 3 * 86400000L;
        addPhoto(now);
        File photo = addPhoto(earlier);
        assertTrue(photo.renameTo(new File(photo.getParent(), "com.uninstalled.app_" + earlier + ".png")));
        PhotoCaputreShowActivity list = Robolectric.buildActivity(PhotoCaputreShowActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.gridview);
        waitFor("photos listed", () -> grid.getAdapter().getCount() == 2);
        View row = grid.getAdapter().getView(0, null, grid);
        assertNotNull(((ImageView) row.findViewById(R.id.imgiappcon)).getDrawable());
        assertEquals(row, grid.getAdapter().getView(1, row, grid));
        assertNull("no icon for an app no longer installed", ((ImageView) row.findViewById(R.id.imgiappcon)).getDrawable());
        assertEquals(AppUtils.getRelativeDateTime(list, earlier), ((TextView) row.findViewById(R.id.txttime)).getText().toString());
    }

    @Test
    public void listingManyIntruderPhotosLeavesNoFileOpen() throws Exception {
        for (int i = 0; i < 40; i++) {
            addPhoto(System.currentTimeMillis() - i * 1000L);
        }
        int before = new File("/proc/self/fd").list().length;
        GridView grid = Robolectric.buildActivity(PhotoCaputreShowActivity.class).setup().get().findViewById(R.id.gridview);
        waitFor("photos listed", () -> grid.getAdapter().getCount() == 40);
        assertTrue(new File("/proc/self/fd").list().length - before < 40);
    }

    private static View page(FragmentActivity activity, int index) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + index).getView();
    }

    private static boolean badge(View page) {
        return page.findViewById(R.id.imgapplied).getBackground() != null;
    }

    private static boolean tooltipShown(String text) {
        return windowViews().stream().anyMatch(v -> hasText(v, text));
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void confirmWarning() {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("warning before the first apply", warning);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The fake screen on the window manager: "1" broken (an image), "2" transparent (empty), null when none. */
    private static String foolScreen() {
        for (View v : windowViews()) {
            if (v instanceof FoolView && ((FoolView) v).getChildCount() > 0) {
                return ((ViewGroup) ((FoolView) v).getChildAt(0)).getChildCount() == 1 ? "1" : "2";
            }
        }
        return null;
    }

    private static FoolView foolView() {
        return (FoolView) windowViews().stream().filter(v -> v instanceof FoolView).findFirst().get();
    }

    private static boolean closeActivitySent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "closeactivity".equals(i.getAction()));
    }

    @Test
    public void applyFingerprintThenStoppedMaskThroughPreviews() {
        dashboard().findViewById(R.id.lnrmask).performClick();
        MagicScreenLockActivity magic = TestSupport.startNext(MagicScreenLockActivity.class);
        View finger = page(magic, 0);
        View stop = page(magic, 1);
        assertFalse(badge(finger) || badge(stop));

        finger.findViewById(R.id.txtapply).performClick();
        confirmWarning();
        assertEquals("0", prefs().getString(PreferenceKeys.maskKey, "0"));
        PreviewFingerPrintActivity fingerPreview = TestSupport.startNext(PreviewFingerPrintActivity.class);
        idleFor(500);
        assertTrue(tooltipShown(app().getString(R.string.dismiss_mask_tool_tip)));
        assertTrue(tooltipShown(app().getString(R.string.finger_print_tool_tip)));
        assertEquals(app().getString(R.string.please_scan_finger),
                ((TextView) fingerPreview.findViewById(R.id.txtfingermsg)).getText().toString());
        assertTrue(fingerPreview.findViewById(R.id.txtfingermsg).performLongClick());
        assertTrue(fingerPreview.isFinishing());
        idle();
        assertEquals("1", prefs().getString(PreferenceKeys.maskKey, ""));
        assertEquals("2", prefs().getString(PreferenceKeys.maskFunScreenKey, ""));
        assertTrue(badge(finger));

        stop.findViewById(R.id.txtapply).performClick();
        confirmWarning();
        PreviewStoppedActivity stopPreview = TestSupport.startNext(PreviewStoppedActivity.class);
        idleFor(500);
        TextView message = stopPreview.findViewById(R.id.txtstopmsgafterlollipop);
        assertEquals("Unfortunately, AppLock has stopped.", message.getText().toString());
        assertTrue(tooltipShown(app().getString(R.string.dialog_ok_tool_tip)));
        assertTrue(message.performLongClick());
        idle();
        assertEquals("1", prefs().getString(PreferenceKeys.maskFunScreenKey, ""));
        assertTrue(badge(stop));
        assertFalse("other page's badge dropped", badge(finger));

        finger.findViewById(R.id.txtapply).performClick();
        assertNull("no warning once the preview was seen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("2", prefs().getString(PreferenceKeys.maskFunScreenKey, ""));
        assertTrue(badge(finger));
        assertFalse(badge(stop));
    }

    @Test
    public void stoppedMaskHidesLockUntilLongPressAndOkGoesHome() {
        prefs().edit().putString(PreferenceKeys.maskKey, "1").putString(PreferenceKeys.maskFunScreenKey, "1").commit();
        LockActivity lock = lockScreen();
        View mask = lock.findViewById(R.id.lnrmask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        TextView message = lock.findViewById(R.id.txtstopmsgafterlollipop);
        assertEquals("Unfortunately, AppLock has stopped.", message.getText().toString());
        drawPattern(lock.findViewById(R.id.pl_pattern_pass), 0, 1, 2, 5);
        assertNull("real lock not usable under the mask", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertTrue(message.performLongClick());
        assertEquals(View.GONE, mask.getVisibility());
        drawPattern(lock.findViewById(R.id.pl_pattern_pass), 0, 1, 2, 5);
        TestSupport.nextStarted(DashboardActivity.class);

        LockActivity second = lockScreen();
        second.findViewById(R.id.txtokafterlollipop).performClick();
        idle();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue("closeactivity finishes the lock screen", second.isFinishing());
    }

    @Test
    public void fingerprintMaskAlwaysRejectsUntilLongPress() {
        prefs().edit().putString(PreferenceKeys.maskKey, "1").putString(PreferenceKeys.maskFunScreenKey, "2").commit();
        LockActivity lock = lockScreen();
        View mask = lock.findViewById(R.id.lnrmask);
        TextView message = lock.findViewById(R.id.txtfingermsg);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(app().getString(R.string.please_scan_finger), message.getText().toString());

        View scanner = lock.findViewById(R.id.imgscanner);
        long t = SystemClock.uptimeMillis();
        scanner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(3000);
        assertEquals(app().getString(R.string.finger_print_wrong), message.getText().toString());
        drawPattern(lock.findViewById(R.id.pl_pattern_pass), 0, 1, 2, 5);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertTrue(message.performLongClick());
        assertEquals(View.GONE, mask.getVisibility());
        drawPattern(lock.findViewById(R.id.pl_pattern_pass), 0, 1, 2, 5);
        TestSupport.nextStarted(DashboardActivity.class);
    }

    @Test
    public void applyBothScreensAndPreviewTransparentUntilBack() {
        dashboard().findViewById(R.id.lnrfoolsnooper).performClick();
        FoolSnooperActivity fool = TestSupport.startNext(FoolSnooperActivity.class);
        View broken = page(fool, 0);
        View transparent = page(fool, 1);

        broken.findViewById(R.id.txtapply).performClick();
        assertEquals("1", prefs().getString(PreferenceKeys.foolSnooperOnOffKey, ""));
        assertEquals("1", prefs().getString(PreferenceKeys.foolSnooperScreenKey, ""));
        assertTrue(badge(broken));
        transparent.findViewById(R.id.txtapply).performClick();
        assertEquals("2", prefs().getString(PreferenceKeys.foolSnooperScreenKey, ""));
        assertTrue(badge(transparent));
        assertFalse("other page's badge dropped", badge(broken));

        transparent.findViewById(R.id.txtpreview).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(200);
        assertTrue(homeStarted());
        assertEquals("2", foolScreen());
        foolView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(foolScreen());
        assertTrue(closeActivitySent());

        broken.findViewById(R.id.txtpreview).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(200);
        assertEquals("preview shows the page's screen, not the applied one", "1", foolScreen());
    }

    @Test
    public void wrongAttemptCountShowsAppliedFakeScreenOverLock() {
        prefs().edit().putString(PreferenceKeys.foolSnooperOnOffKey, "1").putString(PreferenceKeys.foolSnooperScreenKey, "1").commit();
        LockActivity lock = lockScreen();
        drawWrong(lock, 2);
        idleFor(200);
        assertFalse(homeStarted());
        assertNull(foolScreen());
        drawWrong(lock, 1);
        idleFor(200);
        assertTrue(homeStarted());
        assertEquals("1", foolScreen());
        foolView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(foolScreen());
        assertTrue("closeactivity finishes the lock screen", lock.isFinishing());
    }

    @Test
    public void transparentScreenClosesOnHomeAndSelfieTakesPrecedence() {
        prefs().edit().putString(PreferenceKeys.foolSnooperOnOffKey, "1").putString(PreferenceKeys.foolSnooperScreenKey, "2")
                .putString(PreferenceKeys.wrongAttemptCountKey, "1").commit();
        LockActivity lock = lockScreen();
        drawWrong(lock, 1);
        idleFor(200);
        assertEquals("2", foolScreen());
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertNull(foolScreen());
        assertTrue(lock.isFinishing());

        prefs().edit().putString(PreferenceKeys.photoCaptureIntrudersOnOffKey, "1").commit();
        homeStarted();
        drawWrong(lockScreen(), 2);
        idleFor(200);
        assertFalse("selfie on without an unseen photo: no lock-out", homeStarted());
        assertNull(foolScreen());
    }
}
