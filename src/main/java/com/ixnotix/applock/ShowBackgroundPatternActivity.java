/*
 * Shows a background image, read from the path in the "file" intent extra, behind a themed pattern
 * view so the user can preview it. The pattern view takes strokes but never checks them: each
 * finished pattern re-enters the single Draw stage, and the pattern is cleared 500 ms later. The
 * theme package is the saved theme if it is still installed, otherwise this app's own package.
 * That package supplies the pattern view theme and the "more" icon. Tapping the applied icon
 * stores the file path and a change flag, then closes the screen.
 */
package com.ixnotix.applock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.common.AppUtils;
import com.app.dispatch.AppHelper;
import com.app.patternview.ThemePatternView;

import java.io.File;
import java.util.List;

public class ShowBackgroundPatternActivity extends BaseActivity implements ThemePatternView.PatternListener {
    /**
     * Center-cropped bitmap decoded from the intent's file; stays null if the file is missing or
     * decoding fails, and is recycled in onDestroy.
     */
    Bitmap background;
    private ImageView appliedView, backgroundView, forgotPasswordView;
    private Vibrator vibrator;
    private ThemePatternView patternView;
    /**
     * An empty string means "use this app's own package"; initViews sets it once before any theme
     * lookup.
     */
    private String themePackage = "";
    private Stage stage;

    /**
     * Entering Draw enables input, shows the Correct look and queues a clear, so every call ends
     * with the pattern wiped about 500 ms later.
     */
    private void setStage(Stage newStage) {
        stage = newStage;

        switch (stage) {
            case Draw:
                // enable input
                patternView.setInputEnabled(true);
                patternView.setDisplayMode(ThemePatternView.DisplayMode.Correct);
                // clear any old patten.
                scheduleClear();
                break;
        }
    }

    /**
     * Calls setStage(Draw), which runs scheduleClear, so this task posts itself again; the board
     * keeps being cleared every 500 ms until onPatternStart cancels the pending run.
     */
    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
            setStage(Stage.Draw);
        }
    };

    private final Runnable resetStageTask = new Runnable() {
        @Override
        public void run() {
            setStage(Stage.Draw);
        }
    };

    private void cancelClear() {
        patternView.removeCallbacks(clearTask);
    }

    /**
     * Removing the pending task before posting keeps at most one clearTask queued on the view.
     */
    private void scheduleClear() {
        cancelClear();
        patternView.postDelayed(clearTask, 500);
    }

    private void initViews() {
        AppHelper.trackOnce(getActivity(), getString(R.string.Change_Pattern));
        appliedView = (ImageView) findViewById(R.id.imgapplied);
        appliedView.setOnClickListener(applyListener);

        AppUtils.getImageLoader(getActivity());

        backgroundView = (ImageView) findViewById(R.id.imgbackground);
        // The "file" extra is required: new File(null) throws NullPointerException before any view
        // is filled.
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

        forgotPasswordView = (ImageView) findViewById(R.id.imgforgotpassword);

        patternView = (ThemePatternView) findViewById(R.id.pl_pattern_change_patt);
        patternView.setOnPatternListener(this);

        // Falls back to the app's own resources when no theme is saved or the saved package has
        // been uninstalled.
        if (AppUtils.isSavedThemeEmpty(getApplicationContext())
                || AppUtils.isPackageInstalled(getApplicationContext(), AppUtils.getSavedThemePackage(getApplicationContext())) == false) {
            themePackage = "";
        } else {
            themePackage = AppUtils.getSavedThemePackage(getApplicationContext());
        }

        if (themePackage.length() > 0) {
            BitmapDrawable drawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(getApplicationContext(), themePackage, "more");
            if (drawable != null) {
                // setBackground needs API 16 (Jelly Bean); older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    forgotPasswordView.setBackground(drawable);
                else
                    forgotPasswordView.setBackgroundDrawable(drawable);
            }
        } else {
            BitmapDrawable drawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(getApplicationContext(), getPackageName(), "more");
            if (drawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    forgotPasswordView.setBackground(drawable);
                else
                    forgotPasswordView.setBackgroundDrawable(drawable);
            }
        }

        if (themePackage.length() > 0) {
            patternView.loadTheme(getApplicationContext(), themePackage);
        } else {
            patternView.loadTheme(getApplicationContext(), getApplicationContext().getPackageName());
        }

        // Must run after patternView is found and themed, because setStage and scheduleClear use
        // it directly.
        setStage(Stage.Draw);

        updateAppliedIcon();

    }

    private enum Stage {

        Draw
    }

    private void updateAppliedIcon() {
        if (appliedView != null) {
            appliedView.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "btn_check_floating"));
        }
    }

    View.OnClickListener applyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If this file is already the stored background, the tap does nothing and the screen
            // stays open.
            if (AppUtils.getStringPref(getActivity(), PreferenceKeys.backgroundThemePerfectKey, "").equals(getIntent().getStringExtra("file"))) {

            } else {
                AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemePerfectKey, getIntent().getStringExtra("file"));
                AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
                AppUtils.showToast(getActivity(), R.string.background_applied);
                finish();
            }

        }
    };

    @Override
    public void onPatternCellAdded(List<ThemePatternView.Cell> pattern) {
        // Vibration is on by default, because an unset preference reads as
        // DefaultValues.stringOne; each added cell buzzes for 15 ms.
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne).equals(DefaultValues.stringOne)) {
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(15);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vibrator.cancel();
                }
            }, 500);
        }
    }

    @Override
    public void onPatternDetected(List<ThemePatternView.Cell> pattern) {
        // Stops a buzz that is still running from the last added cell.
        if (vibrator != null) {
            vibrator.cancel();
        }
        switch (stage) {
            case Draw:
                // The drawn pattern is ignored; re-entering Draw only schedules the 500 ms clear.
                setStage(Stage.Draw);
                break;
            default:
                throw new IllegalStateException("Unexpected stage " + stage
                        + " when " + "entering the pattern.");
        }
    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternStart() {
        // Cancels the pending clear so a stroke that has just begun is not wiped partway through.
        cancelClear();
        patternView.setDisplayMode(ThemePatternView.DisplayMode.Correct);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showbackgroundpatternactivity);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The isRecycled check prevents recycling twice; after this the bitmap can no longer be
        // drawn.
        if (background != null && !background.isRecycled()) {
            background.recycle();
            Runtime.getRuntime().gc();
        }
    }

}
