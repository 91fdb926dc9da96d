/*
 * Shows the unlock screen for a locked app, either as an overlay owned by the lock service or,
 * when no service is given, from the app's own screens. Construction inflates a layout chosen by
 * whether a service is present, binds the views and calls loadAppInfo. loadAppInfo shows the
 * target app's name and icon, then either puts up the mask view or enables pattern input and
 * fingerprint listening. Each finished drawing is compared as text with the saved pattern
 * preference. A match leads to onUnlockSuccess; a miss shows Wrong mode for two seconds and counts
 * toward the intruder-photo and fool-screen limits. refresh reuses the same instance for another
 * package, and reset clears the attempt counters.
 */
package com.app.patternlockview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.FingerprintCallback;
import com.app.common.PreferenceKeys;
import com.app.intrudersphoto.CameraCapture;
import com.app.intrudersphoto.FoolView;
import com.app.magic.MagicMaskCallback;
import com.app.magic.MagicViewClass;
import com.app.managespaceactivity.ClearDataActivity;
import com.app.managespaceactivity.ManageSpaceActivity;
import com.app.patternview.DefaultPatternView;
import com.app.receiver.AppLockService;
import com.app.views.FingerPrintStateView;
import com.app.views.PopupDialog;
import com.ixnotix.applock.DashboardActivity;
import com.ixnotix.applock.ForgotPasswordActivity;
import com.ixnotix.applock.R;

import java.util.List;

public class DefaultPatternLockView extends MagicViewClass implements DefaultPatternView.PatternListener {

    private ImageView backgroundImage;
    private DefaultPatternView patternView;
    private TextView appNameText;
    private ImageView appIcon;
    private ImageView forgotButton;
    private PopupDialog popupWindow;

    /**
     * Null when the view is shown from an activity. Many branches test it to choose between hiding
     * the service overlay and starting activities.
     */
    private AppLockService service;

    private FingerPrintStateView fingerprintView;
    private FrameLayout mainLayout;
    private LinearLayout contentLayout;

    private View rootView;
    /**
     * The package whose name and icon are shown and which is passed to intruder capture. It equals
     * lockedPackage, except for the settings device-admin entry, which maps to this app's own
     * package.
     */
    private String targetPackage = "";
    private String lockedPackage = "";
    /**
     * Only matters when service is null: it chooses between returning to the dashboard and opening
     * the clear-data screen on unlock.
     */
    private boolean fromDashboard;
    private ManageSpaceActivity manageSpace;

    private Context appContext;
    /**
     * Must be set through setLaunchIntent before a dashboard-mode unlock, because onUnlockSuccess
     * reads its extras on that path.
     */
    private Intent launchIntent;

    private MagicViewClass magicView;

    public DefaultPatternLockView(AppLockService service, String lockedPackage, Context context, boolean fromDashboard, ManageSpaceActivity manageSpace) {
        super(context);
        this.service = service;
        this.fromDashboard = fromDashboard;
        this.lockedPackage = lockedPackage;
        this.manageSpace = manageSpace;
        initView(context);
    }

    /**
     * Both the service layout and the activity layout must contain every id that bindViews and
     * setupViews look up.
     */
    private void initView(Context context) {
        ErrorLogger.logError("initview", "==============initview==============");
        appContext = context;
        if (service != null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.patternlock, this, true);
        } else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.locktype_patternlock, this, true);
        }
        bindViews(rootView);
    }


    private void bindViews(View view) {
        backgroundImage = (ImageView) view.findViewById(R.id.imgview);

        forgotButton = (ImageView) view.findViewById(R.id.imgforgotpassword);
        forgotButton.setOnClickListener(forgotClickListener);

        patternView = (DefaultPatternView) view.findViewById(R.id.pl_pattern_pass);
        patternView.setOnPatternListener(this);
        // Called only after patternView and forgotButton are bound, since setupViews uses both.
        setupViews();
    }

    private void setupViews() {
        fingerprintView = (FingerPrintStateView) rootView.findViewById(R.id.fingerprintstateview);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.lnr);
        mainLayout = (FrameLayout) rootView.findViewById(R.id.lnrmain);

        // Only the service overlay is pushed below the status bar, for both the content and the
        // fingerprint indicator.
        if (service != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
            params.setMargins(0, AppUtils.getStatusBarHeight(appContext), 0, 0); // substitute parameters for left, top, right, bottom
            contentLayout.setLayoutParams(params);

            FrameLayout.LayoutParams viewParams = (FrameLayout.LayoutParams) fingerprintView.getLayoutParams();
            viewParams.setMargins(0, AppUtils.getStatusBarHeight(appContext), 0, 0); // substitute parameters for left, top, right, bottom
            fingerprintView.setLayoutParams(viewParams);
        }

        // The forgot option is visible only when the lock is for this app itself.
        if (lockedPackage.equals(appContext.getPackageName())) {
            forgotButton.setVisibility(VISIBLE);
        } else {
            forgotButton.setVisibility(INVISIBLE);
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(appContext, appContext.getPackageName(), "more");
        if (bitmapDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                forgotButton.setBackground(bitmapDrawable);
            } else {
                forgotButton.setBackgroundDrawable(bitmapDrawable);
            }
        }

        // The custom background is applied first; loadAppInfo may then replace it with a random
        // back drawable.
        BitmapDrawable customBackground = AppUtils.getCustomBackgroundDrawable(appContext);
        if (customBackground != null) {
            Bitmap bitmap = customBackground.getBitmap();
            if (bitmap != null) {
                backgroundImage.setImageBitmap(AppUtils.centerCropBitmap(bitmap));
            }
        }
        updateStealthMode();

        // The stage must be set before any drawing arrives: onPatternDetected switches on it, and
        // switching on a null enum throws.
        setStage(Stage.Draw);
        // The mask view is created here only if masking is on now; loadAppInfo creates it later if
        // needed.
        if (AppUtils.isMaskEnabled(appContext)) {
            magicView = new MagicViewClass(appContext, mainLayout, magicCallback);
        }

        loadAppInfo();
    }

    private void updateStealthMode() {
        // Stealth mode is on only when the visible preference equals DefaultValues.stringZero. The
        // fallback is stringOne, so stealth is off by default.
        if (AppUtils.getStringPref(appContext, PreferenceKeys.lockPatternVisibleKey, DefaultValues.stringOne).equals(DefaultValues.stringZero)) {
            patternView.setInStealthMode(true);
        } else {
            patternView.setInStealthMode(false);
        }
    }

    /**
     * Rerun by refresh each time the view is reused. For that reason it resets the listener, input
     * state, mask, fingerprint and background from current preferences, rather than relying on
     * setupViews. Any exception is printed, leaving the screen only partly set up.
     */
    private void loadAppInfo() {
        appIcon = (ImageView) findViewById(R.id.imgappicon);
        appNameText = (TextView) findViewById(R.id.txtappname);
        try {
            if (lockedPackage != null) {
                // This settings entry is shown with this app's own name and icon.
                if (lockedPackage.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {
                    targetPackage = appContext.getPackageName();
                } else {
                    targetPackage = lockedPackage;
                }

                try {
                    // An empty package skips all of the setup below.
                    if (targetPackage.length() > 0) {
                        ApplicationInfo applicationInformation = appContext.getPackageManager().getApplicationInfo(targetPackage, 0);
                        String appName = appContext.getPackageManager().getApplicationLabel(applicationInformation).toString();
                        appNameText.setText(appName);
                        Drawable appIconDrawable = appContext.getPackageManager().getApplicationIcon(targetPackage);
                        appIcon.setImageDrawable(appIconDrawable);

                        // With the mask on, the listener is detached and input is disabled, so no
                        // drawing counts until magicCallback.onMaskDismissed re-enables both.
                        if (AppUtils.isMaskEnabled(appContext)) {
                            patternView.setOnPatternListener(null);
                            patternView.setPatternEnabled(false);
                            // Created lazily here as well, which covers a mask preference turned
                            // on after setupViews ran.
                            if (magicView == null) {
                                magicView = new MagicViewClass(appContext, mainLayout, magicCallback);
                            }
                            magicView.showMask();
                            magicView.showStoppedMessage(appName);
                            magicView.resetScanner();
                        } else {
                            if (magicView != null) {
                                magicView.hideMask();
                            }
                            patternView.setPatternEnabled(true);
                            patternView.setOnPatternListener(this);

                            // Listening starts only when both the availability flag and the user
                            // setting are true. The mask path starts it later, from
                            // onMaskDismissed.
                            if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintAvailableKey, false)
                                    && AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintKey, false)) {
                                AppUtils.startFingerprintListening(service, appContext, fingerprintCallback);
                            }
                        }

                        updateStealthMode();

                        // The indicator's visibility follows the user setting alone.
                        if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintKey, false)) {
                            fingerprintView.setVisibility(VISIBLE);
                        } else {
                            fingerprintView.setVisibility(GONE);
                        }

                        if (appContext != null) {
                            BitmapDrawable bitmapDrawable = AppUtils.getRandomBackDrawable(appContext);
                            if (bitmapDrawable != null) {
                                Bitmap bitmap = bitmapDrawable.getBitmap();
                                if (bitmap != null) {
                                    backgroundImage.setImageBitmap(AppUtils.centerCropBitmap(bitmap));
                                }
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted two seconds after a wrong drawing to clear it; onPatternStart cancels it when a new
     * drawing begins.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            if (patternView != null) {
                patternView.resetPattern();
            }
        }
    };

    /**
     * onMaskDismissed restores what the mask branch of loadAppInfo turned off and starts
     * fingerprint listening under the same two preferences. onCrashConfirmed leaves for the home
     * screen.
     */
    private MagicMaskCallback magicCallback = new MagicMaskCallback() {
        @Override
        public void onMaskDismissed() {
            patternView.setPatternEnabled(true);
            patternView.setOnPatternListener(DefaultPatternLockView.this);

            if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintAvailableKey, false)
                    && AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintKey, false)) {
                AppUtils.startFingerprintListening(service, appContext, fingerprintCallback);
            }
        }

        @Override
        public void onCrashConfirmed() {
            goHome();
        }
    };

    /**
     * Maps fingerprint results to indicator states 1, 2 and 3. A recognised finger unlocks through
     * the same onUnlockSuccess path as a correct pattern.
     */
    private FingerprintCallback fingerprintCallback = new FingerprintCallback() {

        @Override
        public void onNotRecognised() {
            fingerprintView.setState(2);
        }

        @Override
        public void onError(int errorCode, final CharSequence error) {
            // Only the lockout error changes the indicator; all other errors are ignored.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                fingerprintView.setState(3);
            }
        }

        @Override
        public void onRecognised() {
            fingerprintView.setState(1);
            onUnlockSuccess();
        }

        @Override
        public void onUnavailable() {
            fingerprintView.setVisibility(GONE);
        }
    };

    private void cancelRefresh() {
        if (patternView != null) {
            patternView.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Cancels first, so only the latest wrong drawing's timer runs. Example: wrong drawings at t=0
     * and t=1 s clear the grid at t=3 s.
     */
    private void scheduleRefresh() {
        cancelRefresh();
        if (patternView != null) {
            patternView.postDelayed(refreshRunnable, 2000);
        }
    }

    /**
     * Starts the home screen first, then hides the service overlay 250 ms later. With no service,
     * only the home screen is started.
     */
    private void goHome() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(homeIntent);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (service != null) {
                    AppLockService.hideDefaultPatternLock();
                }
            }
        }, 250);
    }

    /**
     * Draw re-enables input on a clean grid. ConfirmWrong keeps the drawing in Wrong mode and
     * schedules the clear. ConfirmCorrect disables input and unlocks.
     */
    private void setStage(Stage newStage) {
        stage = newStage;

        switch (stage) {
            case Draw:
                if (patternView != null) {
                    patternView.setInputEnabled(true);
                    patternView.resetPattern();
                }
                break;
            case ConfirmWrong:
                if (patternView != null) {
                    patternView.setInputEnabled(true);
                    patternView.setDisplayMode(DefaultPatternView.DisplayMode.Wrong);
                    scheduleRefresh();
                }
                break;
            // onUnlockSuccess calls setStage(Draw) straight away, so the stage never stays
            // ConfirmCorrect.
            case ConfirmCorrect:
                if (patternView != null) {
                    patternView.setInputEnabled(false);
                }
                onUnlockSuccess();
                break;
        }
    }

    /**
     * Has three exits. With a service, it may show an interstitial, then after 250 ms hides the
     * overlay and marks the package as temporarily unlocked. From the dashboard, it resets the
     * counters and restarts the dashboard as a new task, passing on the theme extra. Otherwise it
     * opens the clear-data screen and finishes the manage-space screen.
     */
    private void onUnlockSuccess() {
        setStage(Stage.Draw);
        if (service != null) {
            service.maybeShowInterstitial(appContext);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLockService.hideDefaultPatternLock();
                    service.markTempUnlock(lockedPackage);
                }
            }, 250);
        } else {
            if (fromDashboard) {
                reset();
                Intent newIntent = new Intent(appContext, DashboardActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (launchIntent.hasExtra("theme")) {
                    newIntent.putExtra("theme", "theme");
                }
                appContext.startActivity(newIntent);
            } else {
                if (service == null && !fromDashboard) {
                    Intent intent = new Intent(appContext, ClearDataActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    appContext.startActivity(intent);
                    manageSpace.finishScreen();
                    reset();
                }
            }
        }
    }

    /**
     * Limits intruder capture to at most one photo per reset cycle; only reset clears it.
     */
    private boolean intruderCaptured = false;
    /**
     * Grows with every miss. Only reset sets it back to zero, so refresh carries it over to the
     * next package.
     */
    private int wrongAttempts = 0;

    /**
     * The limit comes from the wrong-attempt preference, with "3" as the fallback. Example with a
     * limit of 3: attempts 1 and 2 do nothing. Attempt 3 starts a capture if photo capture is on,
     * and also calls onIntruderLimit when an intruder photo is marked as added. Attempts 4 and
     * later call only onIntruderLimit, because the capture flag is already set. With photo capture
     * off, the fool-snooper preference alone decides whether onIntruderLimit runs.
     */
    private void onWrongAttempt() {
        wrongAttempts++;
        ErrorLogger.logError("Default_Wrong_Attempt", "Default_Wrong_Attempt " + AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3") + " WrongAttempt " + wrongAttempts);
        if (AppUtils.getStringPref(appContext, PreferenceKeys.photoCaptureIntrudersOnOffKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
            if (AppUtils.getStringPref(appContext, PreferenceKeys.isIntruderPhotoAddedKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
                if (!intruderCaptured && Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttempts) {
                    intruderCaptured = true;
                    new CameraCapture(appContext).startCapture(targetPackage);
                }
                if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttempts) {
                    onIntruderLimit();
                }
            } else {
                if (!intruderCaptured && Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttempts) {
                    intruderCaptured = true;
                    new CameraCapture(appContext).startCapture(targetPackage);
                }
            }
        } else {
            if (AppUtils.getStringPref(appContext, PreferenceKeys.foolSnooperOnOffKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
                if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttempts) {
                    onIntruderLimit();
                }
            }
        }
    }

    /**
     * Sends the user home, hides the service overlay at once, then constructs a FoolView with
     * "-1".
     */
    private void onIntruderLimit() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(homeIntent);
        if (service != null) {
            AppLockService.hideDefaultPatternLock();
        }
        new FoolView(appContext, "-1");
    }

    /**
     * The label depends on the selected lock type. Tapping it opens the forgot-password screen as
     * a new task and dismisses the popup. A new popup is built on every click and stored in
     * popupWindow so the inner listener can dismiss it.
     */
    View.OnClickListener forgotClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            RelativeLayout popupView = (RelativeLayout) LayoutInflater.from(appContext).inflate(R.layout.pop_forgot_lock, null);
            TextView forgotText = (TextView) popupView.findViewById(R.id.forgotpassword);
            if (AppUtils.isPatternLockSelected(appContext)) {
                forgotText.setText(appContext.getString(R.string.forgot_pattern));
            } else {
                forgotText.setText(appContext.getString(R.string.forgot_pin));
            }

            forgotText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(appContext, ForgotPasswordActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                    popupWindow.dismiss();
                }
            });

            popupWindow = new PopupDialog(appContext, R.style.PopupAnimation, popupView, popupView);
            popupWindow.show(forgotButton);
        }
    };

    public void setLaunchIntent(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

    /**
     * Reuses this view for another lock request. It replaces the mode fields and reruns only
     * loadAppInfo, without inflating again. The stage, attempt count and capture flag carry over
     * unless reset is called.
     */
    public void refresh(AppLockService service, String lockedPackage, Context context, boolean fromDashboard, ManageSpaceActivity manageSpace) {
        this.service = service;
        this.fromDashboard = fromDashboard;
        this.lockedPackage = lockedPackage;
        this.manageSpace = manageSpace;
        loadAppInfo();
    }

    /**
     * Set to Draw in setupViews before any drawing can be detected.
     */
    private Stage stage;

    private enum Stage {
        Draw,
        ConfirmWrong,
        ConfirmCorrect
    }

    /**
     * A 50 ms pulse per added cell, with no later cancel.
     */
    @Override
    public void onPatternCellAdded(List<DefaultPatternView.Cell> pattern) {
        if (AppUtils.getStringPref(appContext, PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne).equals(DefaultValues.stringOne)) {
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
    }

    @Override
    public void onPatternDetected(List<DefaultPatternView.Cell> pattern) {
        // The drawn list's toString text is compared with the stored preference text.
        String patternString = AppUtils.getStringPref(appContext, PreferenceKeys.setPatternKey, "");
        switch (stage) {
            case Draw:
                // Draw and ConfirmWrong are handled alike, so the user can retry while the wrong
                // drawing is still shown.
                if (patternString.equals(pattern.toString())) {
                    setStage(Stage.ConfirmCorrect);
                } else {
                    setStage(Stage.ConfirmWrong);
                    // The Wrong display and its refresh timer are set before the attempt is
                    // counted.
                    onWrongAttempt();
                }
                break;
            case ConfirmWrong:
                if (patternString.equals(pattern.toString())) {
                    setStage(Stage.ConfirmCorrect);
                } else {
                    setStage(Stage.ConfirmWrong);
                    onWrongAttempt();
                }
                break;
            // Reached only if the stage were ConfirmCorrect, which onUnlockSuccess replaces with
            // Draw straight away.
            default:
                throw new IllegalStateException("Unexpected stage " + stage + " when entering the pattern.");
        }
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternStart() {
        cancelRefresh();
        if (patternView != null) {
            patternView.setDisplayMode(DefaultPatternView.DisplayMode.Correct);
        }
    }

    /**
     * This default view has no theme package and always returns an empty string.
     */
    public String getThemePackage() {
        return "";
    }

    public boolean isBackgroundChanged() {
        return AppUtils.getBooleanPref(appContext, PreferenceKeys.backgroundThemeChangePerfectKey, false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        ErrorLogger.logError("getKeyCode", "getKeyCode " + event.getKeyCode());
        ErrorLogger.logError("getAction", "getAction " + event.getAction());
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            goHome();
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Clears the attempt counter and the capture flag, and returns to Draw. For the settings
     * device-admin entry, it also writes DefaultValues.stringFalse to the lock preference. Any
     * exception is printed and swallowed.
     */
    public void reset() {
        try {
            if (lockedPackage.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {
                AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse);
            }

            wrongAttempts = 0;
            intruderCaptured = false;
            setStage(Stage.Draw);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
