/*
 * Previews a background image from the "file" intent extra and lets the user tap on it. Each tap
 * draws a theme-coloured circle on a transparent SurfaceView laid over the layout, and the circle
 * is erased 100 ms after the finger lifts. The last touch position lives in fields shared by the
 * touch handler and the delayed erase. Applying a new background stores it directly when the
 * lock-type preference is not "3". When it is "3", the user must confirm and finish
 * CreatePictureLockActivity (request 100), and only then is the result stored, broadcast and the
 * screen closed.
 */
package com.ixnotix.applock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.common.AppConfig;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.common.AppUtils;

import java.io.File;

public class ShowBackgroundPictureActivity extends BaseActivity {
    /**
     * Center-cropped bitmap from the intent's file; null if the file is missing or cannot be
     * decoded; recycled in onDestroy.
     */
    Bitmap background;
    private TextView messageView;
    private ImageView appliedView, backgroundView;
    private String themePackage = "";
    private SurfaceView touchView;
    private FrameLayout mainLayout;
    private SurfaceHolder surfaceHolder;
    /**
     * Last touch position; the delayed erase reads these, so if a new touch comes within 100 ms it
     * erases at the newer point.
     */
    private float touchX, touchY;
    /**
     * The same Paint instance is handed to TouchRippleView, so changes its touch handler makes to
     * the transfer mode affect this field too.
     */
    private final Paint touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private void initViews() {

        mainLayout = (FrameLayout) findViewById(R.id.lnrmain);

        appliedView = (ImageView) findViewById(R.id.imgapplied);
        appliedView.setOnClickListener(applyListener);

        messageView = (TextView) findViewById(R.id.txt_picture_msg);
        messageView.setVisibility(View.INVISIBLE);

        backgroundView = (ImageView) findViewById(R.id.imgbackground);
        // The "file" extra must be present; new File(null) throws NullPointerException.
        File file = new File(getIntent().getStringExtra("file"));
        ErrorLogger.logError("file.getAbsolutePath", "file " + file.getAbsolutePath());
        if (file.exists()) {
            if (file.exists()) {
                background = new BitmapDrawable(getResources(), file.getAbsolutePath()).getBitmap();
                if (background != null) {
                    background = AppUtils.centerCropBitmap(background);
                    backgroundView.setImageBitmap(background);
                }
            }
        }

        // With no usable saved theme, themePackage stays empty and the colour is read from this
        // app's package.
        if (AppUtils.isSavedThemeEmpty(getActivity()) || AppUtils.isPackageInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity())) == false) {
            ErrorLogger.logError("Default Theme", "Default Theme");
        } else {
            themePackage = AppUtils.getSavedThemePackage(getActivity());
        }


        if (themePackage.length() > 0) {
            touchPaint.setColor(AppUtils.getColorFromApp(getActivity(), themePackage, "touch_color"));
        } else {
            touchPaint.setColor(AppUtils.getColorFromApp(getActivity(), getPackageName(), "touch_color"));
        }

        touchPaint.setStyle(Paint.Style.FILL);

        // setZOrderOnTop puts the surface above the window, and the TRANSPARENT format lets the
        // background show through everywhere except where a circle is drawn.
        touchView = new TouchRippleView(getActivity(), touchPaint);
        touchView.setZOrderOnTop(true);
        surfaceHolder = touchView.getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        mainLayout.addView(touchView);

        updateAppliedIcon();

    }

    class TouchRippleView extends SurfaceView {

        /**
         * This default Paint is replaced in the constructor by the activity's touchPaint.
         */
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public TouchRippleView(Context context, Paint ripplePaint) {
            super(context);
            paint = ripplePaint;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Switches the shared paint back to ADD, because an earlier erase may have left it
                // in CLEAR mode.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                Canvas canvas = surfaceHolder.lockCanvas();
                // Clearing the whole surface first leaves only one circle visible, at the newest
                // down point.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawCircle(touchX, touchY, DefaultValues.touchRadius, paint);
                surfaceHolder.unlockCanvasAndPost(canvas);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The erase runs 100 ms after the finger lifts, so each tap is visible briefly
                // even when it is very short.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The surface can be gone by then, for example after the activity is
                        // destroyed; lockCanvas is only called while it is valid.
                        if (surfaceHolder.getSurface().isValid()) {
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            Canvas canvas = surfaceHolder.lockCanvas();
                            // Clearing the canvas already empties it; the circle drawn next uses
                            // CLEAR mode, so the surface ends up fully transparent.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvas.drawCircle(touchX, touchY, DefaultValues.touchRadius, paint);
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }

                    }
                }, 100);
            }
            // Consuming every event, including ACTION_DOWN, is what makes Android deliver the
            // later ACTION_UP to this view.
            return true;
        }
    }

    View.OnClickListener applyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If this file is already the stored background, the tap does nothing.
            if (AppUtils.getStringPref(getActivity(), PreferenceKeys.backgroundThemePerfectKey, "").equals(getIntent().getStringExtra("file"))) {
            } else {
                // When the lock-type preference is "3" (an unset value reads as "1"), the
                // background is not saved here. It is saved in onActivityResult, after
                // CreatePictureLockActivity returns.
                if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("3")) {
                    new MaterialDialog.Builder(AppUtils.getThemeWrapper(getActivity()))
                            .title(getString(R.string.Theme_title))
                            .content(getString(R.string.Theme_msg))
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    try {
                                        dialog.dismiss();
                                        Intent intent = new Intent(getActivity(), CreatePictureLockActivity.class);
                                        intent.putExtra("background", "" + getIntent().getStringExtra("file"));
                                        // Request code 100 must match the check in
                                        // onActivityResult, or the result is ignored.
                                        startActivityForResult(intent, 100);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {

                                        e.printStackTrace();
                                    }
                                }
                            })
                            .build().show();
                } else {
                    AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemePerfectKey, getIntent().getStringExtra("file"));
                    AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
                    AppUtils.showToast(getActivity(), R.string.background_applied);
                    finish();
                }
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or unrelated results leave preferences untouched and keep this screen open.
        if (resultCode == RESULT_OK && requestCode == 100) {
            // Only receivers holding AppConfig.PERMISSION_APP_BROADCAST get these two update
            // intents.
            sendBroadcast(new Intent("updateLockType"), AppConfig.PERMISSION_APP_BROADCAST);
            sendBroadcast(new Intent("updateLockTypeHome"), AppConfig.PERMISSION_APP_BROADCAST);
            // Stores the path returned in the child activity's "file" extra, not this activity's
            // own intent extra.
            AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemePerfectKey, data.getStringExtra("file"));
            AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
            ErrorLogger.logError("SHowBackGround", "Background_Theme " + AppUtils.getStringPref(getActivity(), PreferenceKeys.backgroundThemePerfectKey, ""));
            AppUtils.showToast(getActivity(), R.string.background_applied);
            finish();
        }
    }

    private void updateAppliedIcon() {
        if (appliedView != null) {
            appliedView.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "btn_check_floating"));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showbackgroundpictureactivity);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmap is recycled only if it exists and has not been recycled already, so a missing
        // image or a second call is skipped.
        touchView.destroyDrawingCache();
        if (background != null && !background.isRecycled()) {
            background.recycle();
            Runtime.getRuntime().gc();
        }
    }
}
