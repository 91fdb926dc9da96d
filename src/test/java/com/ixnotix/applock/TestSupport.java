package com.ixnotix.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.app.database.LockDatabase;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Shared steps of the job tests: preferences, loopers, started screens, drawing on a pattern view. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's one preference file (AppUtils' getSharedPreferences(getPackageName(), MODE_PRIVATE)). */
    public static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds: for work done on other threads (HTTP, AsyncTask). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The next activity the app started, checked to be of the given class. */
    public static Intent nextStarted(Class<? extends Activity> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity was started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the next activity the app started, as the system would. */
    public static <T extends Activity> T startNext(Class<T> expected) {
        T activity = Robolectric.buildActivity(expected, nextStarted(expected)).setup().get();
        idle();
        return activity;
    }

    /** Draws the given cells (0..8, row by row) on a 3x3 pattern view with touch events. */
    public static void drawPattern(View patternView, int... cells) {
        if (patternView.getWidth() == 0) {
            patternView.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
            patternView.layout(0, 0, 900, 900);
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(patternView, down, action, cells[i]);
        }
        touch(patternView, down, MotionEvent.ACTION_UP, cells[cells.length - 1]);
        idle();
    }

    private static void touch(View v, long down, int action, int cell) {
        float cw = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float ch = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        float x = v.getPaddingLeft() + (cell % 3) * cw + cw / 2;
        float y = v.getPaddingTop() + (cell / 3) * ch + ch / 2;
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Another installed app, holding none of this app's permissions: what it broadcasts comes from outside. */
    public static Context otherApp() throws PackageManager.NameNotFoundException {
        install("com.example.other", "Other", false);
        return app().createPackageContext("com.example.other", 0);
    }

    /** Installs a package with its label, and with a MAIN/LAUNCHER activity when launchable. */
    public static void install(String pkg, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    public static void lockInDb(String pkg) {
        ContentValues cv = new ContentValues();
        cv.put("packageName", pkg);
        LockDatabase db = new LockDatabase(app()).open();
        db.insert("local_lock_app_list", cv);
        db.close();
    }

    /** The packages in the locked-app table. */
    public static List<String> lockedRows() {
        List<String> out = new ArrayList<>();
        LockDatabase db = new LockDatabase(app()).open();
        try (Cursor c = db.query("local_lock_app_list")) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndex("packageName")));
            }
        }
        db.close();
        return out;
    }
}
