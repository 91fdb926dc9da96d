package com.ixnotix.applock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ixnotix.applock.server.BackendHost;
import com.ixnotix.applock.server.BackendServer;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * "Start the app" under Robolectric: starts the backend stand-in, resolves the MAIN/LAUNCHER activity from the
 * manifest, launches it and follows every screen it opens, printing each with its visible texts.
 * Not matched by surefire's default includes; run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        BackendServer server = BackendHost.startAndPointApp();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            assertEquals("exactly one launcher activity", 1, found.size());
            Intent next = new Intent(launcher).setClassName(app, found.get(0).activityInfo.name);
            for (int screen = 0; next != null && screen < 6; screen++) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(cls, next).setup().get();
                System.out.println("Screen: " + cls.getSimpleName());
                dump(activity.getWindow().getDecorView(), "  ");
                for (int i = 0; i < 8 && (next = shadowOf(app).getNextStartedActivity()) == null; i++) {
                    Thread.sleep(250); // the start-up request runs on loopj's thread
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                }
                for (View overlay : ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews()) {
                    if (!overlay.getClass().getSimpleName().equals("DecorView")) { // activity windows are not overlays
                        System.out.println("Overlay: " + overlay.getClass().getSimpleName());
                        dump(overlay, "  ");
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                System.out.println(indent + v.getClass().getSimpleName() + ": " + t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent);
        }
    }
}
