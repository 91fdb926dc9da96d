/*
 * Lets the user set a drawn gesture lock by drawing the same shape twice on a gesture overlay. The
 * first completed gesture is written alone to the "invisiblock_gesture" file under the name
 * "admin_gesture" and read back into gestureLibrary. The next gesture is recognized against that
 * library. A strong match disables the overlay and, after a short delay, either broadcasts the
 * change or moves on to the next setup screen. A weak match drops the library, so the following
 * gesture starts over as a new first drawing. initViews also shows a custom or themed background
 * behind the overlay.
 */
package com.ixnotix.applock;

import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CreatePaintLockActivity extends BaseActivity implements GestureOverlayView.OnGestureListener

{

    private GestureOverlayView gestureView;
    /**
     * Null means the next gesture is a first drawing; non-null means the next gesture is the
     * confirmation attempt.
     */
    private GestureLibrary gestureLibrary;
    /**
     * Gesture captured from the first drawing, kept until saveGesture writes it to gestureFile.
     */
    private Gesture gesture;

    private TextView messageView;
    private ImageView backgroundView;
    private FrameLayout mainLayout;
    /**
     * Stays empty unless a saved theme package is installed; an empty value means the default
     * look.
     */
    private String themePackage = "";

    /**
     * Set by resetGestureFile, which must run before saveGesture uses it.
     */
    private File gestureFile;

    /**
     * Reads the gesture file from app-private storage and returns null when loading fails, so
     * onGestureEnded treats the next drawing as a first drawing again.
     */
    public static GestureLibrary loadGestureLibrary(Context context) {
        GestureLibrary library;
        File file = new File(context.getFilesDir(), "invisiblock_gesture");
        library = GestureLibraries.fromFile(file);
        if (library.load()) {
            ErrorLogger.logError("loadGestureLibrary", "true");
        } else {
            ErrorLogger.logError("loadGestureLibrary", "false");
            library = null;
        }
        return library;
    }

    private void showMessage(String message) {
        messageView.setText(message);
    }

    private void initViews() {
        AppHelper.trackOnce(getActivity(), getString(R.string.Set_Paint));

        backgroundView = (ImageView) findViewById(R.id.imgview);
        gestureView = (GestureOverlayView) findViewById(R.id.gestureOverlayView);
        gestureView.addOnGestureListener(this);
        messageView = (TextView) findViewById(R.id.txt_paint_msg);
        mainLayout = (FrameLayout) findViewById(R.id.lnrmain);


        showMessage(getString(R.string.please_set_new_drawing));

        // A theme is used only when one is saved and its package is installed.
        if (!AppUtils.isSavedThemeEmpty(getActivity()) && AppUtils.isPackageInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity()))) {
            themePackage = AppUtils.getSavedThemePackage(getActivity());
        }

        // A custom background takes precedence; the theme's "pattern_bg" drawable is used only
        // when there is none, and with no theme the layout keeps its default image.
        BitmapDrawable background = AppUtils.getCustomBackgroundDrawable(getActivity());
        if (background == null) {
            if (themePackage.length() > 0) {
                themePackage = AppUtils.getSavedThemePackage(getActivity());
                ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName " + themePackage);
                if (mainLayout != null) {
                    BitmapDrawable img =
                            (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(), themePackage,
                                    "pattern_bg");
                    if (img != null) {
                        backgroundView.setImageBitmap(AppUtils.centerCropBitmap(img.getBitmap()));
                    }
                } else {
                    ErrorLogger.logError("imgview", "imgview null");
                }
            } else {
                ErrorLogger.logError("Default Theme", "Default Theme");
            }
        } else {
            Bitmap img = background.getBitmap();
            if (img != null) {
                backgroundView.setImageBitmap(AppUtils.centerCropBitmap(img));
            }
        }
    }

    /**
     * Runs 500 ms after a confirmed drawing so the success message stays visible. With an "apply"
     * extra it broadcasts "updatePaintApplied" to holders of the app permission and closes.
     * Otherwise it opens the dashboard when a recovery email is stored, or email setup when not,
     * with no transition animation.
     */
    private void scheduleNavigation() {
        final Handler h = new Handler();
        final int delay = 500; //milliseconds

        h.postDelayed(new Runnable() {
            public void run() {
                if (getIntent().hasExtra("apply")) {

                    sendBroadcast(new Intent("updatePaintApplied"), AppConfig.PERMISSION_APP_BROADCAST);
                    finish();
                } else {
                    if (AppUtils.getStringPref(getApplicationContext(), PreferenceKeys.emailKey, "").length() > 0) {
                        Intent intentToMainActivity = new Intent(getActivity(), DashboardActivity.class);
                        startActivity(intentToMainActivity);
                        finish();
                        overridePendingTransition(0, 0);
                    } else {
                        Intent intentToMainActivity = new Intent(getActivity(), CreateSecurityEmailActivity.class);
                        startActivity(intentToMainActivity);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }
            }
        }, delay);

    }

    /**
     * Builds a fresh library on gestureFile after resetGestureFile emptied it, so the saved file
     * holds only this one gesture.
     */
    private void saveGesture() {

        GestureLibrary gestureLib = GestureLibraries.fromFile(gestureFile);
        gestureLib.addGesture("admin_gesture", gesture);
        gestureLib.save();
    }

    /**
     * Deletes any earlier file and creates an empty one so an old drawing cannot survive; IO
     * failures are only printed.
     */
    private void resetGestureFile() {
        gestureFile = new File(getFilesDir(), "invisiblock_gesture");
        if (gestureFile.exists()) {
            gestureFile.delete();
            try {
                gestureFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                gestureFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_paint_lock_activity);
        initViews();
    }

    @Override
    public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
    }

    @Override
    public void onGesture(GestureOverlayView overlay, MotionEvent event) {
    }

    @Override
    public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
    }

    @Override
    public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
        // Example: a first drawing stores the gesture and loads the library. A second drawing
        // whose top prediction scores 2.5 passes the 1.9 threshold and finishes, while one scoring
        // 1.2 shows the mismatch message and clears the library.
        if (gestureLibrary != null) {
            ArrayList<Prediction> predictions = gestureLibrary.recognize(gestureView.getGesture());
            if (predictions.size() > 0 && predictions.get(0).score > 1.9) {
                if ("admin_gesture".equals(predictions.get(0).name)) {
                    showMessage(getString(R.string.drawing_set_sucess));
                    // Disabling the overlay stops further gestures from re-entering this method
                    // before navigation runs.
                    overlay.setEnabled(false);
                    scheduleNavigation();
                }
            } else {
                showMessage(getString(R.string.drawing_not_match_try_again));
                // Setting null makes the next gesture a new first drawing rather than another
                // confirmation try.
                gestureLibrary = null;
            }
        } else {
            showMessage(getString(R.string.please_confirm_drawing));
            // Captured before overlay.clear, which removes the drawn gesture from the overlay.
            gesture = overlay.getGesture();
            resetGestureFile();
            overlay.clear(false);
            saveGesture();
            // If loading fails this is null again, so the next gesture is also treated as a first
            // drawing.
            gestureLibrary = loadGestureLibrary(getActivity());
        }
    }
}
