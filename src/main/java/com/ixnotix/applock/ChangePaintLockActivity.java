/*
 * Replaces the saved drawing that unlocks the app, using the platform gesture library stored in
 * the app's files directory. gestureLibrary and confirmingNew form a small state machine driven by
 * onGestureEnded. First the saved drawing is verified. The library is then dropped, so the next
 * drawing is written as admin_gesture to a separate new file. A further drawing must match that
 * file before it is renamed over the saved one and the activity finishes. initViews also picks the
 * background from a custom image or an installed theme package.
 */
package com.ixnotix.applock;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.dispatch.AppHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ChangePaintLockActivity extends BaseActivity implements
        GestureOverlayView.OnGestureListener {

    private ImageView imageView;

    private GestureOverlayView gestureOverlay;

    private GestureLibrary gestureLibrary;

    private TextView messageView;

    /**
     * Returns null rather than an empty library when the file cannot be loaded, for example when
     * no drawing has been saved, so callers must check for null.
     */
    public static GestureLibrary loadGestureLibrary(Context context) {

        GestureLibrary library = GestureLibraries
                .fromFile(new File(context.getFilesDir(),
                        "invisiblock_gesture"));
        if (library.load())
            ErrorLogger.logError("loadGestureLibrary", "true");
        else {
            ErrorLogger.logError("loadGestureLibrary", "false");
            library = null;
        }
        return library;
    }

    private void setMessage(String message) {
        messageView.setText(message);
    }

    private void initViews() {
        AppHelper.trackOnce(getActivity(), getString(R.string.Set_Paint));
        this.imageView = (ImageView) findViewById(R.id.imgview);

        this.gestureOverlay = ((GestureOverlayView) findViewById(R.id.gestureOverlayView));
        this.gestureOverlay.addOnGestureListener(this);

        this.gestureLibrary = loadGestureLibrary(getActivity());

        this.messageView = ((TextView) findViewById(R.id.txt_paint_msg));
        backgroundLayout = (FrameLayout) findViewById(R.id.lnrmain);
        setMessage(getString(R.string.enter_current_drawing_to_verify));

        // A saved theme is used only if its package is still installed; otherwise themePackage
        // stays empty and the default look is kept.
        if (!AppUtils.isSavedThemeEmpty(getActivity())
                && AppUtils.isPackageInstalled(getActivity(),
                AppUtils.getSavedThemePackage(getActivity())))
            themePackage = AppUtils.getSavedThemePackage(getActivity());

        BitmapDrawable drawable = AppUtils.getCustomBackgroundDrawable(
                getActivity());
        // A custom background image takes precedence and is center-cropped into imageView; the
        // theme's pattern_bg drawable goes on the root layout only when there is no custom image.
        if (drawable == null) {

            if (themePackage.length() > 0) {
                themePackage = AppUtils.getSavedThemePackage(getActivity());

                ErrorLogger.logError("SelectedThemePackageName",
                        "SelectedThemePackageName "
                                + themePackage);

                if (backgroundLayout != null) {

                    BitmapDrawable drawable2 = (BitmapDrawable) AppUtils.getDrawableFromPackage(
                            getActivity(),
                            themePackage,
                            "pattern_bg");
                    if (drawable2 != null) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            backgroundLayout.setBackground(drawable2);
                        else
                            backgroundLayout.setBackgroundDrawable(drawable2);

                    }

                } else {
                    ErrorLogger.logError("imgview",
                            "imgview null");
                }

            } else {
                ErrorLogger.logError("Default Theme",
                        "Default Theme");
            }
        } else {
            Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null)
                imageView.setImageBitmap(AppUtils.centerCropBitmap(bitmap));
        }
    }

    /**
     * False while the current drawing is being verified, true once it has matched and a new
     * drawing is being set and confirmed.
     */
    private boolean confirmingNew = false;

    private String themePackage = "";

    private FrameLayout backgroundLayout;

    private Gesture gesture;

    private File gestureFile;

    /**
     * Writes only the gesture captured in onGestureEnded, under admin_gesture, the name both
     * recognition branches look for.
     */
    private void saveGesture() {
        GestureLibrary library = (GestureLibraries
                .fromFile(gestureFile));
        library.addGesture("admin_gesture", this.gesture);
        library.save();

    }

    /**
     * An existing file is deleted and recreated, so the library saved into it holds only the
     * latest drawing and does not add to an earlier attempt.
     */
    private void createGestureFile() {

        gestureFile = new File(getFilesDir(), "invisiblock_gesture_new");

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

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_paint_lock_activity);
        initViews();
    }

    public void onGesture(GestureOverlayView overlay,
                          MotionEvent event) {

    }

    public void onGestureCancelled(GestureOverlayView overlay,
                                   MotionEvent event) {

    }

    // The current drawing is verified first; then the new drawing is kept aside and replaces it once drawn again to confirm
    public void onGestureEnded(GestureOverlayView overlay,
                               MotionEvent event) {
        if (gestureLibrary != null) {
            // Recognition passes only when the best prediction scores above 1.9 and is named
            // admin_gesture; a high score under another name leaves the message unchanged.
            if (confirmingNew == false) {
                ArrayList<Prediction> predictions = gestureLibrary
                        .recognize(this.gestureOverlay.getGesture());

                if ((predictions.size() > 0)
                        && (predictions.get(0).score > 1.9)) {
                    if ("admin_gesture".equals(predictions.get(0).name)) {
                        setMessage(getString(R.string.please_set_new_drawing));
                        // Dropping the library sends the next drawing to the save branch below.
                        gestureLibrary = null;
                        confirmingNew = true;
                    }
                } else {
                    setMessage(getString(R.string.drawing_not_match_try_again));
                }
            } else {
                ArrayList<Prediction> predictions = gestureLibrary
                        .recognize(gestureOverlay.getGesture());

                if ((predictions.size() > 0)
                        && (predictions.get(0).score > 1.9)) {
                    if ("admin_gesture".equals(predictions.get(0).name)) {
                        // The confirmed file replaces invisiblock_gesture, the file
                        // loadGestureLibrary reads.
                        gestureFile.renameTo(new File(getFilesDir(), "invisiblock_gesture"));
                        setMessage(getString(R.string.drawing_set_sucess));
                        finish();
                    }
                } else {
                    setMessage(getString(R.string.drawing_not_match_try_again));
                    // After a failed confirmation the library is dropped, so the next drawing is
                    // saved as a fresh new drawing instead of being compared again.
                    gestureLibrary = null;
                }
            }
        } else {
            // Reached after verification, after a failed confirmation, or at the start when no
            // saved drawing could be loaded. The drawing is saved to the new file and reloaded as
            // the library the confirmation is compared against.
            setMessage(getString(R.string.please_confirm_drawing));
            // The gesture is read before clear(false) removes it from the overlay without a fade.
            this.gesture = overlay.getGesture();
            createGestureFile();
            overlay.clear(false);
            saveGesture();
            gestureLibrary = GestureLibraries.fromFile(gestureFile);
            gestureLibrary.load();
        }

    }

    public void onGestureStarted(GestureOverlayView overlay,
                                 MotionEvent event) {

    }
}
