/*
 * Previews the image file named by the "file" extra as a background behind a gesture overlay. The
 * check button stores that path as the background theme preference and raises a change flag. Every
 * gesture callback is empty and the message view is hidden, so drawing on the overlay changes
 * nothing. The decoded bitmap is kept in a field so onDestroy can recycle it.
 */
package com.ixnotix.applock;

import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;

import java.io.File;

public class ShowBackgroundPaintActivity extends BaseActivity implements GestureOverlayView.OnGestureListener {
    private ImageView backgroundView, appliedButton;
    private TextView messageView;
    private GestureOverlayView gestureOverlay;
    Bitmap background;

    private void setMessage(String message) {
        messageView.setText(message);
    }

    private void initViews() {
        AppHelper.trackOnce(getActivity(), getString(R.string.Set_Paint));
        appliedButton = (ImageView) findViewById(R.id.imgapplied);
        appliedButton.setOnClickListener(applyClickListener);
        backgroundView = (ImageView) findViewById(R.id.imgbackground);
        // The "file" extra must be present, because the File constructor throws on a null path.
        File file = new File(getIntent().getStringExtra("file"));
        ErrorLogger.logError("file.getAbsolutePath", "file " + file.getAbsolutePath());
        if (file.exists()) {
            // If decoding fails, getBitmap is null and the image view keeps whatever the layout
            // gave it.
            background = new BitmapDrawable(getResources(), file.getAbsolutePath()).getBitmap();
            if (background != null) {
                background = AppUtils.centerCropBitmap(background);
                backgroundView.setImageBitmap(background);
            }
        }
        gestureOverlay = (GestureOverlayView) findViewById(R.id.gestureOverlayView);
        gestureOverlay.addOnGestureListener(this);
        messageView = (TextView) findViewById(R.id.txt_paint_msg);
        // The prompt text is set while the view is invisible, so it shows only if something later
        // makes the view visible.
        messageView.setVisibility(View.INVISIBLE);
        setMessage(getString(R.string.please_set_new_drawing));
        applyThemeColors();
    }

    private void applyThemeColors() {
        if (appliedButton != null)
            appliedButton.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "btn_check_floating"));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showbackgroundpaintactivity);
        initViews();
    }

    @Override
    public void onGesture(GestureOverlayView gestureOverlayView, MotionEvent motionEvent) {

    }

    @Override
    public void onGestureCancelled(GestureOverlayView gestureOverlayView, MotionEvent motionEvent) {

    }

    @Override
    public void onGestureEnded(GestureOverlayView gestureOverlayView, MotionEvent motionEvent) {

    }

    @Override
    public void onGestureStarted(GestureOverlayView gestureOverlayView, MotionEvent motionEvent) {

    }

    /**
     * The path is saved only when it differs from the stored one. Pressing apply on the background
     * already in use does nothing and leaves the activity open.
     */
    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String previouslySavedValue = AppUtils.getStringPref(getActivity(), PreferenceKeys.backgroundThemePerfectKey, "");
            String currentValue = getIntent().getStringExtra("file");
            if (!previouslySavedValue.equals(currentValue)) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemePerfectKey, getIntent().getStringExtra("file"));
                // The flag records that the background changed since it was last applied.
                AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
                AppUtils.showToast(getActivity(), R.string.background_applied);
                finish();
            }
        }
    };

    /**
     * Recycling frees the bitmap's pixel memory. Clearing the field keeps the recycled bitmap from
     * being reached again, and a garbage collection is then requested.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (background != null) {
            if (!background.isRecycled()) {
                background.recycle();
                background = null;
                Runtime.getRuntime().gc();
            }
        }
    }
}
