/*
 * Lets the user replace the stored unlock pattern by first matching the saved one, then drawing a
 * new pattern of at least the minimum length and drawing it again to confirm. The stage field
 * drives the flow. setStage updates the message and the pattern view's input and display mode.
 * onPatternDetected picks the next stage from the current stage and the drawn cells. The first
 * drawing of the new pattern waits in the pattern field until it is confirmed, then is saved to
 * preferences as its toString form with a flag, and the activity finishes. onCreate sets the
 * layout and calls initViews, which applies the theme and enters the first stage.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;
import com.app.patternview.ThemePatternView;
import com.app.patternview.ThemePatternView.DisplayMode;

import java.util.ArrayList;
import java.util.List;

public class ChangePatternActivity extends BaseActivity implements ThemePatternView.PatternListener {

    private Vibrator vibrator;
    /**
     * Current step of the flow; onPatternDetected switches on it, so initViews must set it before
     * the first pattern arrives.
     */
    private PatternStage stage;
    /**
     * First drawing of the new pattern, held until the confirm drawing is compared with it; reset
     * to null whenever the flow returns to Draw.
     */
    private List<ThemePatternView.Cell> pattern;
    private int minPatternLength;
    private TextView messageText;
    private ThemePatternView patternView;
    private ImageView forgotImage, patternImage;
    private FrameLayout backgroundLayout;
    /**
     * An empty string means no usable theme; later checks test length() > 0, so this must never be
     * null.
     */
    private String themePackageName = "";

    /**
     * Posted on the pattern view with a delay and withdrawn by cancelClear, so it wipes a shown
     * result unless a new stroke begins first.
     */
    private final Runnable clearRunnable = new Runnable() {

        public void run() {
            patternView.clearPattern();
        }
    };
    /**
     * Discards the first drawing and restarts at the Draw stage.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pattern = null;
            setStage(PatternStage.Draw);
        }
    };
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity.
     */
    private Handler handler = new Handler();
    /**
     * Runs 1500 ms after ConfirmCorrect. It saves, clears the view and closes the activity.
     */
    private Runnable saveAndFinishRunnable = new Runnable() {
        private void savePattern() {

            // Stored as the list's toString form; the Match stages compare against
            // pattern.toString(), so both sides must keep the same format.
            AppUtils.savePreference(getActivity(), PreferenceKeys.setPatternKey, pattern.toString());
            AppUtils.savePreference(getActivity(), PreferenceKeys.patternSetKey, true);
        }

        @Override
        public void run() {
            savePattern();
            scheduleClear();
            finish();
        }
    };

    private void showMessage(int resId) {
        messageText.setText(getResources().getString(resId));
    }

    private void setStage(PatternStage stage) {
        this.stage = stage;
        switch (this.stage) {
            case MatchPattern:
                showMessage(R.string.correct_pattern_enter);
                patternView.setInputEnabled(true);
                patternView.setDisplayMode(DisplayMode.Wrong);
                scheduleClear();
                break;
            case MatchPatternWrong:
                showMessage(R.string.pl_wrong_pattern);
                patternView.setInputEnabled(true);
                patternView.setDisplayMode(DisplayMode.Wrong);
                scheduleClear();
                break;
            case Draw:
                showMessage(R.string.set_your_pattern);
                patternView.setInputEnabled(true);
                patternView.clearPattern();
                break;
            case DrawTooShort:
                showMessage(R.string.pl_pattern_too_short);
                patternView.setInputEnabled(true);
                patternView.setDisplayMode(DisplayMode.Wrong);
                scheduleClear();
                break;
            case DrawValid:
                patternView.setInputEnabled(false);
                break;
            case Confirm:
                showMessage(R.string.pl_confirm_pattern);
                patternView.setInputEnabled(true);
                patternView.clearPattern();
                break;
            case ConfirmWrong:
                showMessage(R.string.pl_wrong_pattern);
                patternView.setInputEnabled(true);
                patternView.setDisplayMode(DisplayMode.Wrong);
                scheduleWrongClear();
                break;
            case ConfirmCorrect:
                showMessage(R.string.pl_pattern_set);
                patternView.setInputEnabled(false);
                // The delay leaves the success message on screen, and input is already disabled so
                // no further pattern is detected meanwhile.
                handler.postDelayed(saveAndFinishRunnable, 1500);
                break;
        }
    }

    /**
     * Withdraws both delayed clear actions so an older one cannot erase a stroke drawn after it
     * was scheduled.
     */
    private void cancelClear() {
        patternView.removeCallbacks(clearRunnable);
        patternView.removeCallbacks(wrongPatternRunnable);
    }

    private void scheduleClear() {
        cancelClear();
        patternView.postDelayed(clearRunnable, 500);
    }

    private void initViews() {
        AppHelper.trackOnce(getActivity(), getString(R.string.Change_Pattern));
        patternImage = (ImageView) findViewById(R.id.imgview);
        forgotImage = (ImageView) findViewById(R.id.imgforgotpassword);
        backgroundLayout = (FrameLayout) findViewById(R.id.lnrmain);
        minPatternLength = getMinPatternLength();
        patternView = (ThemePatternView) findViewById(R.id.pl_pattern_change_patt);
        patternView.setOnPatternListener(this);
        messageText = (TextView) findViewById(R.id.txt_pattern_msg);

        // Use the saved theme only while its package is still installed
        if (!AppUtils.isSavedThemeEmpty(getActivity())) {
            if (AppUtils.isPackageInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity()))) {
                themePackageName = AppUtils.getSavedThemePackage(getActivity());
            }
        }

        // A custom background takes priority: when present it is center-cropped into the image
        // view and the theme's pattern_bg is not loaded.
        BitmapDrawable customBackground = AppUtils.getCustomBackgroundDrawable(getActivity());
        if (customBackground == null) {
            if (themePackageName.length() > 0) {
                themePackageName = AppUtils.getSavedThemePackage(getApplicationContext());

                ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName " + themePackageName);

                if (backgroundLayout != null) {
                    BitmapDrawable bd2 = (BitmapDrawable) AppUtils.getDrawableFromPackage(getApplicationContext(), themePackageName, "pattern_bg");
                    if (bd2 != null) {

                        // setBackground exists only from API 16, so older devices use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            backgroundLayout.setBackground(bd2);
                        else
                            backgroundLayout.setBackgroundDrawable(bd2);
                    }
                } else {
                    ErrorLogger.logError("imgview", "imgview null");
                }
            } else {

                ErrorLogger.logError("Default Theme", "Default Theme");

            }

        } else {
            Bitmap b = customBackground.getBitmap();
            if (b != null) {
                b = AppUtils.centerCropBitmap(b);
                patternImage.setImageBitmap(b);
            }
        }

        // The forgot image takes its "more" drawable from the theme package, or from this app's
        // own package when no theme is in use.
        if (themePackageName.length() > 0) {
            BitmapDrawable bd2 = (BitmapDrawable) AppUtils.getDrawableFromPackage(getApplicationContext(), themePackageName, "more");
            if (bd2 != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    forgotImage.setBackground(bd2);
                else
                    forgotImage.setBackgroundDrawable(bd2);
            }
        } else {
            BitmapDrawable bd2 = (BitmapDrawable) AppUtils.getDrawableFromPackage(getApplicationContext(), getPackageName(), "more");
            if (bd2 != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    forgotImage.setBackground(bd2);
                else
                    forgotImage.setBackgroundDrawable(bd2);
            }
        }

        // Loads the cell graphics from the same package chosen above, falling back to this app's
        // package.
        if (themePackageName.length() > 0)
            patternView.loadTheme(getApplicationContext(), themePackageName);
        else
            patternView.loadTheme(getApplicationContext(), getApplicationContext().getPackageName());
        // Comes last because setStage uses messageText and patternView, which must already be
        // found.
        setStage(PatternStage.MatchPattern);
    }

    private void scheduleWrongClear() {
        cancelClear();
        patternView.postDelayed(wrongPatternRunnable, 500);
    }

    /**
     * After a failed confirmation this discards the first drawing and goes back to Draw. It then
     * replaces Draw's prompt with the wrong-pattern message so the user sees why.
     */
    private final Runnable wrongPatternRunnable = new Runnable() {

        public void run() {
            pattern = null;
            setStage(PatternStage.Draw);
            showMessage(R.string.pl_wrong_pattern);
        }
    };

    @Override
    public void onPatternCellAdded(List<ThemePatternView.Cell> pattern) {
        // Vibration is on unless the preference holds a value other than stringOne, since an unset
        // preference defaults to stringOne.
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne).equals(DefaultValues.stringOne)) {
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(15);

            // A 500 ms delayed cancel stops the 15 ms pulse in case it is still running.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vibrator.cancel();
                }
            }, 500);
        }
    }

    @Override
    public void onPatternStart() {
        // A new stroke cancels pending clears so they cannot wipe it, and switches back from the
        // Wrong display mode.
        cancelClear();
        patternView.setDisplayMode(DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternDetected(List<ThemePatternView.Cell> pattern) {

        if (vibrator != null) {
            vibrator.cancel();
        }

        String savedPattern = AppUtils.getStringPref(getActivity(), PreferenceKeys.setPatternKey, "");

        switch (stage) {
            case MatchPattern:
                // Example: if the saved string equals the drawn cells' toString, the user moves to
                // Draw; otherwise they stay in MatchPatternWrong and may retry.
                if (savedPattern.equals(pattern.toString())) {
                    setStage(PatternStage.Draw);
                } else {
                    setStage(PatternStage.MatchPatternWrong);

                }
                break;
            case MatchPatternWrong:
                if (savedPattern.equals(pattern.toString())) {
                    setStage(PatternStage.Draw);
                } else {
                    setStage(PatternStage.MatchPatternWrong);

                }
                break;
            case Draw:
                // Example with the minimum of 4: a 3-cell drawing gives DrawTooShort; a 4-cell
                // drawing is copied and the stage becomes Confirm.
                if (pattern != null && pattern.size() < minPatternLength) {
                    setStage(PatternStage.DrawTooShort);
                } else {
                    // Keeps its own copy, so the stored first drawing stays independent of the
                    // list passed to the listener.
                    this.pattern = new ArrayList<ThemePatternView.Cell>(pattern);
                    setStage(PatternStage.Confirm);
                }
                break;
            case DrawTooShort:
                if (pattern != null && pattern.size() < minPatternLength) {
                    setStage(PatternStage.DrawTooShort);
                } else {
                    this.pattern = new ArrayList<ThemePatternView.Cell>(pattern);
                    setStage(PatternStage.Confirm);
                }
                break;

            case Confirm:
            case ConfirmWrong:
                // List equality compares cells in order, so the same cells drawn in a different
                // order count as a mismatch.
                if (pattern.equals(this.pattern)) {
                    setStage(PatternStage.ConfirmCorrect);
                } else {
                    setStage(PatternStage.ConfirmWrong);
                }
                break;

            default:
                // Reached for DrawValid or ConfirmCorrect, both of which disable input in
                // setStage.
                throw new IllegalStateException("Unexpected stage " + stage + " when " + "entering the pattern.");
        }
    }

    /**
     * Protected so a subclass can change the minimum; the Draw stages compare drawn cell counts
     * with this value.
     */
    protected int getMinPatternLength() {
        return 4;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.zoom_enter, 0);
        setContentView(R.layout.fragment_change_pattern);
        // Must follow setContentView because initViews looks up views from that layout.
        initViews();
    }

    /**
     * Steps of the change flow: matching the current pattern, drawing a new one, and confirming
     * it, with a failure variant for each.
     */
    private enum PatternStage {
        MatchPattern, MatchPatternWrong, Draw, DrawTooShort, DrawValid, Confirm, ConfirmWrong, ConfirmCorrect
    }

}
