/*
 * Runs a two-step pattern setup screen: the user draws a pattern of at least the minimum length,
 * then draws it again to confirm. A private Stage value drives the flow. onPatternDetected reads
 * the current stage to pick the next one, and setStage turns that stage into message text, input
 * state and display mode. Wrong or too-short drawings are reset after one second by runnables
 * posted on the pattern view, and onPatternStart cancels any pending reset. When the confirmation
 * matches, the pattern's string form is saved to preferences half a second later, and the activity
 * moves on to the dashboard or to the security-email screen depending on whether an email is
 * already stored.
 */
package com.app.patternlockview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.patternview.ThemePatternView;
import com.ixnotix.applock.CreateSecurityEmailActivity;
import com.ixnotix.applock.DashboardActivity;
import com.ixnotix.applock.R;
import com.ixnotix.applock.ShowInstructionActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates its layout into itself and listens to its own pattern view, so every drawing event
 * arrives through the four listener methods below.
 */
public class CreatePatternLockView extends FrameLayout implements ThemePatternView.PatternListener {

    private TextView messageView;
    private ThemePatternView patternView;
    private Stage stage;
    private int minPatternSize;
    /**
     * First accepted drawing, held for the confirm comparison. It is null until a drawing of at
     * least minPatternSize cells is accepted, and set back to null when a confirmation fails.
     */
    private List<ThemePatternView.Cell> savedPattern;
    private Vibrator vibrator;
    private LinearLayout container;
    private ImageView forgotImage;
    private FrameLayout mainLayout;

    private Activity activity;
    /**
     * Stays empty when no usable theme is saved. Later steps test its length to choose between the
     * theme package and the app's own package.
     */
    private String themePackage = "";

    /**
     * Posted after a too-short drawing. It only clears the dots and leaves the stage at
     * DrawTooShort, so the next drawing is still judged as a first drawing.
     */
    private final Runnable clearRunnable = new Runnable() {
        public void run() {
            patternView.clearPattern();
        }
    };
    /**
     * Posted after a failed confirmation. It drops the first drawing and returns to Draw, then
     * shows the wrong-pattern text again, because setStage(Draw) has just replaced it with the
     * set-pattern prompt.
     */
    private final Runnable wrongPatternRunnable = new Runnable() {
        public void run() {
            savedPattern = null;
            setStage(Stage.Draw);
            showMessage(R.string.pl_wrong_pattern);
        }
    };

    public CreatePatternLockView(Activity activity) {
        super(activity);
        this.activity = activity;
        initView();
    }

    /**
     * Instance initializers run before the constructor body, so this handler already exists when
     * initView calls setStage.
     */
    private Handler handler = new Handler();

    private void showMessage(int resId) {
        messageView.setText(getResources().getString(resId));
    }

    /**
     * Saves the pattern as the list's toString text. An empty stored email, which is also the
     * fallback, leads to the email setup screen; a non-empty one goes straight to the dashboard.
     * In both branches the activity is finished and this view is removed.
     */
    private Runnable openNextRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.savePreference(activity, PreferenceKeys.setPatternKey, savedPattern.toString());
            if (AppUtils.getStringPref(activity, PreferenceKeys.emailKey, "").length() > 0) {
                Intent newIntent = new Intent(activity, DashboardActivity.class);
                activity.startActivity(newIntent);
                activity.finish();
                ShowInstructionActivity.removePatternLockView(activity);
            } else {
                Intent newIntent = new Intent(activity, CreateSecurityEmailActivity.class);
                activity.startActivity(newIntent);
                activity.finish();
                ShowInstructionActivity.removePatternLockView(activity);
            }
        }
    };

    /**
     * The single place where a stage becomes UI state. Draw and Confirm clear the grid for a fresh
     * drawing. DrawTooShort and ConfirmWrong keep the drawn cells visible in Wrong mode and post a
     * one-second reset. ConfirmCorrect locks input and posts the move to the next screen after 500
     * ms.
     */
    private void setStage(Stage newStage) {
        stage = newStage;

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
                scheduleReset();
                break;
            // Only disables input; the message text is left unchanged.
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
                patternView.setDisplayMode(ThemePatternView.DisplayMode.Wrong);
                scheduleWrongReset();
                break;
            case ConfirmCorrect:
                showMessage(R.string.pl_pattern_set);
                patternView.setInputEnabled(false);
                ShowInstructionActivity.setBackgroundImage(activity);
                handler.postDelayed(openNextRunnable, 500);
                break;
        }
    }

    /**
     * Removes both kinds of pending reset, so an older timer cannot undo a newer drawing or a
     * newly scheduled reset.
     */
    private void cancelReset() {
        patternView.removeCallbacks(clearRunnable);
        patternView.removeCallbacks(wrongPatternRunnable);
    }

    /**
     * Cancels first, so at most one reset is pending. Example: if a too-short drawing at t=0 is
     * followed by another at t=0.5 s, the grid clears at t=1.5 s, not at t=1 s.
     */
    private void scheduleReset() {
        cancelReset();
        patternView.postDelayed(clearRunnable, 1000);
    }

    private void scheduleWrongReset() {
        cancelReset();
        patternView.postDelayed(wrongPatternRunnable, 1000);
    }

    /**
     * Order matters here: the pattern view and the message view must be bound before the final
     * setStage(Stage.Draw), which writes to both.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.createpatternactivity, this, true);

        container = (LinearLayout) view.findViewById(R.id.lnr);
        // Uses the status bar height as the top margin, which pushes the content below the status
        // bar.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
        params.setMargins(0, AppUtils.getStatusBarHeight(activity), 0, 0); // substitute parameters for left, top, right, bottom
        container.setLayoutParams(params);

        forgotImage = (ImageView) view.findViewById(R.id.imgforgotpassword);
        forgotImage.setVisibility(INVISIBLE);
        mainLayout = (FrameLayout) view.findViewById(R.id.lnrmain);

        // Read once through the overridable getter, so a subclass can change the default of 4
        // cells.
        minPatternSize = getMinPatternSize();

        patternView = (ThemePatternView) view.findViewById(R.id.pl_pattern);
        patternView.setOnPatternListener(this);

        messageView = (TextView) view.findViewById(R.id.txt_pattern_msg);
        // Resource id 0 removes any background the layout set on the message.
        messageView.setBackgroundResource(0);

        // Falls back to the default look when no theme is saved or the saved theme package is not
        // installed; in that case themePackage stays empty.
        if (AppUtils.isSavedThemeEmpty(activity)
                || !AppUtils.isPackageInstalled(activity, AppUtils.getSavedThemePackage(activity))) {
            ErrorLogger.logError("Default Theme", "Default Theme");
        } else {
            themePackage = AppUtils.getSavedThemePackage(activity);
            ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName " + themePackage);

            if (mainLayout != null) {
                // If the theme supplies no pattern_bg drawable, the result is null and the layout
                // keeps its own background.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(activity, themePackage, "pattern_bg");
                if (bitmapDrawable != null) {
                    // setBackground exists from API 16 onward; older versions use the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mainLayout.setBackground(bitmapDrawable);
                    } else {
                        mainLayout.setBackgroundDrawable(bitmapDrawable);
                    }
                }
            } else {
                ErrorLogger.logError("imgview", "imgview null");
            }
        }

        if (themePackage.length() > 0) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(activity, themePackage, "more");
            if (bitmapDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    forgotImage.setBackground(bitmapDrawable);
                } else {
                    forgotImage.setBackgroundDrawable(bitmapDrawable);
                }
            }
        } else {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(activity, activity.getPackageName(), "more");
            if (bitmapDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    forgotImage.setBackground(bitmapDrawable);
                } else {
                    forgotImage.setBackgroundDrawable(bitmapDrawable);
                }
            }
        }

        // The grid graphics come from the theme package when one was accepted, and from the app's
        // own resources otherwise.
        if (themePackage.length() > 0) {
            patternView.loadTheme(activity, themePackage);
        } else {
            patternView.loadTheme(activity, activity.getPackageName());
        }

        setStage(Stage.Draw);
    }

    @Override
    public void onPatternCellAdded(List<ThemePatternView.Cell> pattern) {
        // Vibrates only when the preference equals DefaultValues.stringOne. That value is also the
        // fallback when the preference is unset, so vibration is on by default.
        if(AppUtils.getStringPref(activity, PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne).equals(DefaultValues.stringOne)){
            // Kept in a field so that onPatternDetected can cancel the vibration when the drawing
            // ends.
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(15);
            Handler handler = new Handler();
            // A new handler is made for each cell and posts a cancel 500 ms later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vibrator.cancel();
                }
            }, 500);
        }
    }

    @Override
    public void onPatternDetected(List<ThemePatternView.Cell> pattern) {
        // Still null if no cell has vibrated yet, for example when vibration is turned off.
        if (vibrator != null) {
            vibrator.cancel();
        }

        switch (stage) {
            case Draw:
                // With the minimum of 4, a 3-cell drawing goes to DrawTooShort, and a 4-cell
                // drawing is copied and moves to Confirm.
                if (pattern.size() < minPatternSize) {
                    setStage(Stage.DrawTooShort);
                } else {
                    savedPattern = new ArrayList<ThemePatternView.Cell>(pattern);
                    setStage(Stage.Confirm);
                }
                break;
            // Handled like Draw, because the reset after a short drawing only clears the grid and
            // never changes the stage.
            case DrawTooShort:
                if (pattern.size() < minPatternSize) {
                    setStage(Stage.DrawTooShort);
                } else {
                    savedPattern = new ArrayList<ThemePatternView.Cell>(pattern);
                    setStage(Stage.Confirm);
                }
                break;
            case Confirm:
            case ConfirmWrong:
                // List.equals compares element by element in order, so the same cells drawn in a
                // different order fail. Staying in ConfirmWrong lets the user retry against the
                // same first drawing if they start before the wrong reset fires.
                if (pattern.equals(savedPattern)) {
                    setStage(Stage.ConfirmCorrect);
                } else {
                    setStage(Stage.ConfirmWrong);
                }
                break;
            // Reached for DrawValid and ConfirmCorrect, the stages that disable input.
            default:
                throw new IllegalStateException("Unexpected stage " + stage + " when entering the pattern.");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        ErrorLogger.logError("getKeyCode", "getKeyCode " + event.getKeyCode());
        ErrorLogger.logError("getAction", "getAction " + event.getAction());
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            activity.finish();
            ShowInstructionActivity.removePatternLockView(activity);
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternStart() {
        cancelReset();
        patternView.setDisplayMode(ThemePatternView.DisplayMode.Correct);
    }


    /**
     * Protected hook for the length rule used in onPatternDetected; initView reads it once.
     */
    protected int getMinPatternSize() {
        return 4;
    }

    /**
     * Create flow: Draw or DrawTooShort until a long enough drawing is made, then Confirm, then
     * either ConfirmWrong or ConfirmCorrect.
     */
    private enum Stage {
        Draw,
        DrawTooShort,
        DrawValid,
        Confirm,
        ConfirmWrong,
        ConfirmCorrect
    }
}
