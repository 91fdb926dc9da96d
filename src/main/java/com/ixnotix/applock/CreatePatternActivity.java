/*
 * Lets the user set an unlock pattern by drawing it twice on a themed pattern grid. A PatternStage
 * value in stage drives the flow. setStage updates the message and the grid for each stage, and
 * onPatternDetected picks the next stage from the current one and the drawn cells. Feedback for a
 * too-short or mismatched drawing is reset by runnables posted on the grid view, which
 * onPatternStart and the schedule methods cancel before anything new is posted. A confirmed
 * pattern is saved by saveTask, which then broadcasts the change or opens the next setup screen.
 */
package com.ixnotix.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;
import com.app.patternview.ThemePatternView;

import java.util.ArrayList;
import java.util.List;

public class CreatePatternActivity extends Activity implements ThemePatternView.PatternListener

{

    /**
     * onPatternDetected accepts drawings only in Draw, DrawTooShort, Confirm and ConfirmWrong; any
     * other stage throws.
     */
    private enum PatternStage {
        Draw,            // 1st draw
        DrawTooShort,    // 1st draw, too short
        DrawValid,       // 1st draw, OK
        Confirm,         // waiting for the user to re-draw
        ConfirmWrong,    // Confirm attempt, wrong
        ConfirmCorrect,  // Confirm attempt, correct
    }

    private ThemePatternView patternView;
    private TextView messageView;

    /**
     * Null until the first accepted drawing, and null again after a failed confirmation resets the
     * flow.
     */
    private List<ThemePatternView.Cell> firstPattern;
    /**
     * Minimum cell count for the first drawing, taken from getMinPatternSize.
     */
    private int minSize;
    private PatternStage stage;
    /**
     * Kept so onPatternDetected can cancel the vibration started when a cell was added.
     */
    private Vibrator vibrator;
    private FrameLayout mainLayout;
    private ImageView forgotView;
    private ImageView backgroundView;
    private String themePackage = "";

    /**
     * Posted 1000 ms after a too-short drawing. It only wipes the grid and leaves the stage at
     * DrawTooShort, which onPatternDetected handles like Draw.
     */
    private final Runnable clearTask = new Runnable() {
        public void run() {
            patternView.clearPattern();
        }
    };
    /**
     * Posted 1000 ms after a failed confirmation. It drops the first drawing and returns to Draw,
     * then replaces Draw's prompt with the wrong-pattern message so the user still sees why the
     * flow started over.
     */
    private final Runnable wrongPatternTask = new Runnable() {
        public void run() {
            firstPattern = null;
            setStage(PatternStage.Draw);
            showMessage(R.string.pl_wrong_pattern);
        }
    };

    /**
     * Runs saveTask; cancelPendingClear does not touch it, because it removes only callbacks
     * posted on patternView.
     */
    private Handler handler = new Handler();

    /**
     * Stores the string form of the confirmed cell list under setPatternKey. With an "apply" extra
     * it then broadcasts "updatePatternApplied" to holders of the app permission and closes.
     * Otherwise it goes to the dashboard when a recovery email is stored, or to email setup when
     * not.
     */
    private Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            AppUtils.savePreference(getActivityContext(), PreferenceKeys.setPatternKey, firstPattern.toString());

            if (getIntent().hasExtra("apply")) {
                sendBroadcast(new Intent("updatePatternApplied"), AppConfig.PERMISSION_APP_BROADCAST);
                finish();
            } else {
                if (AppUtils.getStringPref(getActivityContext(), PreferenceKeys.emailKey, "").length() > 0) {
                    Intent intentToMainActivity = new Intent(CreatePatternActivity.this, DashboardActivity.class);
                    startActivity(intentToMainActivity);
                    CreatePatternActivity.this.finish();
                    CreatePatternActivity.this.overridePendingTransition(0, 0);
                } else {
                    Intent intentToMainActivity = new Intent(CreatePatternActivity.this, CreateSecurityEmailActivity.class);
                    startActivity(intentToMainActivity);
                    CreatePatternActivity.this.finish();
                    CreatePatternActivity.this.overridePendingTransition(0, 0);
                }
            }
        }

    };

    private void showMessage(int stringID) {
        messageView.setText(getResources().getString(stringID));
    }

    /**
     * Each case sets the message and input state for the new stage; the two cases that use the
     * Wrong display mode also schedule their delayed reset.
     */
    private void setStage(PatternStage stage) {
        this.stage = stage;

        switch (stage) {

            case Draw:
                showMessage(R.string.set_your_pattern);
                patternView.setInputEnabled(true);
                patternView.clearPattern();
                break;

            case DrawTooShort:
                showMessage(R.string.pl_pattern_too_short);
                patternView.setInputEnabled(true);
                patternView.setDisplayMode(ThemePatternView.DisplayMode.Wrong);
                scheduleClear();
                break;

            case Confirm:
                showMessage(R.string.pl_confirm_pattern);
                patternView.setInputEnabled(true);
                patternView.clearPattern();
                break;

            case ConfirmWrong:
                showMessage(R.string.pl_wrong_pattern);
                patternView.setInputEnabled(true);
                patternView.setDisplayMode(ThemePatternView.DisplayMode.Wrong);
                scheduleWrongClear();
                break;

            // Input is disabled, and no message or task is set for this stage.
            case DrawValid:
                patternView.setInputEnabled(false);
                break;

            // Input is disabled, and saving waits 500 ms so the success message stays visible.
            case ConfirmCorrect:
                showMessage(R.string.pl_pattern_set);
                patternView.setInputEnabled(false);
                handler.postDelayed(saveTask, 500);
                break;
        }
    }

    /**
     * Removes both delayed resets, so an older timer cannot wipe a new drawing or undo its stage.
     */
    private void cancelPendingClear() {
        patternView.removeCallbacks(clearTask);
        patternView.removeCallbacks(wrongPatternTask);
    }

    private void scheduleClear() {
        cancelPendingClear();
        patternView.postDelayed(clearTask, 1000);
    }

    private void initViews() {
        AppHelper.trackOnce(getActivityContext(), getString(R.string.Set_Pattern));

        forgotView = (ImageView) findViewById(R.id.imgforgotpassword);
        backgroundView = (ImageView) findViewById(R.id.imgview);
        mainLayout = (FrameLayout) findViewById(R.id.lnrmain);
        // lock pattern view
        minSize = getMinPatternSize();

        patternView = (ThemePatternView) findViewById(R.id.pl_pattern);
        patternView.setOnPatternListener(this);
        // message
        messageView = (TextView) findViewById(R.id.txt_pattern_msg);

        // The theme is used only when one is saved and its package is installed; the grid, the
        // "more" image and the background all follow this choice.
        if (!AppUtils.isSavedThemeEmpty(getActivityContext()) && AppUtils.isPackageInstalled(getActivityContext(), AppUtils.getSavedThemePackage(getActivityContext()))) {
            themePackage = AppUtils.getSavedThemePackage(getActivityContext());
        }

        // A custom background takes precedence over the theme's "pattern_bg"; with neither, the
        // layout default stays.
        BitmapDrawable background = AppUtils.getCustomBackgroundDrawable(getActivityContext());
        if (background == null) {
            if (themePackage.length() > 0) {
                themePackage = AppUtils.getSavedThemePackage(getActivityContext());
                ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName " + themePackage);
                if (mainLayout != null) {
                    BitmapDrawable img =
                            (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivityContext(), themePackage,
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

        // The "more" image and the grid theme come from the theme package, or from this app's own
        // package when no theme is set.
        if (themePackage.length() > 0) {
            BitmapDrawable forgot = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivityContext(), themePackage, "more");
            if (forgot != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    forgotView.setBackground(forgot);
                } else {
                    forgotView.setBackgroundDrawable(forgot);
                }
            }
        } else {
            BitmapDrawable forgot = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivityContext(), getPackageName(), "more");
            if (forgot != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    forgotView.setBackground(forgot);
                } else {
                    forgotView.setBackgroundDrawable(forgot);
                }
            }
        }
        if (themePackage.length() > 0) {
            patternView.loadTheme(getActivityContext(), themePackage);
        } else {
            patternView.loadTheme(getActivityContext(), getActivityContext().getPackageName());
        }

        // Called last because setStage uses patternView and messageView, which are looked up
        // above.
        setStage(PatternStage.Draw);
    }

    private void scheduleWrongClear() {
        cancelPendingClear();
        patternView.postDelayed(wrongPatternTask, 1000);
    }

    @Override
    public void onPatternCellAdded(List<ThemePatternView.Cell> pattern) {
        // An unset setting falls back to DefaultValues.stringOne, so vibration is on unless a
        // different value was stored; the 15 ms pulse is cancelled again after 500 ms.
        if (AppUtils.getStringPref(getActivityContext(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne).equals(DefaultValues.stringOne)) {
            vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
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
        if (vibrator != null)
            vibrator.cancel();

        // Example: with minSize 4, a first drawing of 3 cells goes to DrawTooShort. A later
        // drawing of 5 cells is copied and moves to Confirm. In Confirm or ConfirmWrong, the same
        // 5 cells in the same order reach ConfirmCorrect, and anything else reaches ConfirmWrong.
        switch (stage) {

            case Draw:
            case DrawTooShort:
                if (pattern.size() < minSize) {
                    setStage(PatternStage.DrawTooShort);
                } else {
                    // Copied so the stored first drawing stays independent of the list passed in.
                    firstPattern = new ArrayList<ThemePatternView.Cell>(pattern);
                    setStage(PatternStage.Confirm);
                }
                break;

            case Confirm:
            case ConfirmWrong:
                // List.equals compares element by element in order, so the same cells drawn in a
                // different order count as wrong.
                if (pattern.equals(firstPattern))
                    setStage(PatternStage.ConfirmCorrect);
                else
                    setStage(PatternStage.ConfirmWrong);
                break;
            // Reached for DrawValid and ConfirmCorrect.
            default:
                throw new IllegalStateException("Unexpected stage " + stage + " when entering the pattern.");
        }
    }

    /**
     * Returns this activity for helpers that need a Context or Activity.
     */
    public Activity getActivityContext() {
        return this;
    }

    /**
     * Protected so a subclass can require a different minimum; this class uses 4.
     */
    protected int getMinPatternSize() {
        return 4;
    }

    /**
     * Cancelling here matters in ConfirmWrong. If the user redraws within the 1000 ms,
     * wrongPatternTask is removed and the stage stays ConfirmWrong, so the new drawing is still
     * checked against firstPattern. Setting Correct also removes the red Wrong display from the
     * previous attempt.
     */
    @Override
    public void onPatternStart() {
        cancelPendingClear();
        patternView.setDisplayMode(ThemePatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the zoom entry animation for this screen; setContentView must precede initViews,
        // which looks up views in this layout.
        overridePendingTransition(R.anim.zoom_enter, 0);
        setContentView(R.layout.createpatternactivity);
        initViews();
    }

}
