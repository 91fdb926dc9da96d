/*
 * Shows a password lock screen for a locked app and checks the typed password against the stored
 * one. The view can be opened by the lock service, from the dashboard, or from the manage-space
 * flow. The five-argument constructor inflates a layout chosen by whether a service is given,
 * binds the views, and applies a custom or theme background and theme resources. It then calls
 * showAppInfo to show the target app's label and icon, the mask or the input, and the fingerprint
 * state. A correct password or a recognised fingerprint goes to onUnlockSuccess, while each wrong
 * non-empty entry goes to recordWrongAttempt, which compares a running count with a stored
 * threshold. refresh reuses the view for another package, and reset clears the counters and the
 * input.
 */
package com.app.passwordlockview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import com.app.receiver.AppLockService;
import com.app.views.FingerPrintStateView;
import com.app.views.PopupDialog;
import com.ixnotix.applock.DashboardActivity;
import com.ixnotix.applock.ForgotPasswordActivity;
import com.ixnotix.applock.R;

public class PasswordLockView extends MagicViewClass {

    // Declare Variables
    private AppLockService lockService;
    /**
     * Used only on the unlock path with no service and no dashboard flag, where finishScreen is
     * called on it, so it must be non-null there.
     */
    private ManageSpaceActivity manageSpaceActivity;
    private Context appContext;
    private EditText passwordInput;
    private TextView appNameText;
    private ImageView backgroundImage, appIconImage, forgotImage;
    /**
     * themePackage stays empty unless the saved theme package is installed, and an empty value
     * makes applyTheme read resources from this app. currentPackage is the package whose label and
     * icon are shown, and it is also passed to the intruder photo capture.
     */
    private String themePackage = "", currentPackage = "";
    /**
     * The locked package: it decides whether the forgot icon shows, and it is passed to
     * markTempUnlock after a service unlock.
     */
    private String targetPackage = "";
    /**
     * Holds the most recent forgot popup so the click handler inside it can dismiss it.
     */
    private PopupDialog popupWindow;
    /**
     * Read only on the dashboard unlock path, so setLaunchIntent must be called before an unlock
     * there.
     */
    private Intent launchIntent;
    private LinearLayout contentLayout;
    private View rootView;
    private FrameLayout mainFrame;
    /**
     * Shows the fingerprint outcome through numbered states set by fingerprintCallback.
     */
    private FingerPrintStateView fingerPrintState;
    /**
     * Chooses the dashboard unlock path when no lock service is set.
     */
    private boolean fromDashboard;
    private int inputTextColor;

    /**
     * Built when the mask setting is on, either in bindViews or later in showAppInfo; it reports
     * back through lockCallback.
     */
    private MagicViewClass magicView;

    /**
     * Builds a new popup on each click and anchors it at the forgot icon. The inner link adds
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a non-activity
     * context such as a service.
     */
    View.OnClickListener forgotClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            RelativeLayout viewGroup = (RelativeLayout) LayoutInflater.from(appContext).inflate(R.layout.pop_forgot_lock, null);
            TextView forgotText = (TextView) viewGroup.findViewById(R.id.forgotpassword);
            forgotText.setText(appContext.getString(R.string.forgot_password));
            forgotText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent forgotIntent = new Intent(appContext, ForgotPasswordActivity.class);
                    forgotIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(forgotIntent);
                    popupWindow.dismiss();
                }
            });

            popupWindow = new PopupDialog(appContext, R.style.PopupAnimation, viewGroup, viewGroup);
            popupWindow.show(forgotImage);
        }
    };

    /**
     * Handles the mask's callbacks. Dismissal re-enables the input that showAppInfo disabled,
     * opens the keyboard after 200 ms, and starts fingerprint listening only when both the
     * available and enabled preferences are true. A confirmed crash sends the user home.
     */
    private MagicMaskCallback lockCallback = new MagicMaskCallback() {
        @Override public void onMaskDismissed() {

            passwordInput.setEnabled(true);
            passwordInput.requestFocus();

            // The keyboard toggle is posted 200 ms after the focus request instead of running with
            // it.
            passwordInput.postDelayed(new Runnable() {
                @Override public void run() {
                    AppUtils.toggleSoftKeyboard(appContext, passwordInput);
                }
            }, 200);

            if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintAvailableKey, false)) {

                if(AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintKey, false)){
                    AppUtils.startFingerprintListening(lockService, appContext, fingerprintCallback);
                }
            }
        }

        @Override public void onCrashConfirmed() {
            goHome();
        }
    };

    /**
     * Maps fingerprint results onto the state view, and a recognised finger unlocks exactly as a
     * correct password does.
     */
    private FingerprintCallback fingerprintCallback = new FingerprintCallback() {
        @Override public void onNotRecognised() {
            fingerPrintState.setState(2);
        }

        @Override public void onError(int i, CharSequence ch) {
            // Only error code 7 changes the state view; any other code leaves it as it is.
            if (i == 7) {
                fingerPrintState.setState(3);
            }
        }

        @Override public void onRecognised() {
            fingerPrintState.setState(1);
            onUnlockSuccess();
        }

        // Hides the state view, including when showAppInfo had made it visible.
        @Override public void onUnavailable() {
            fingerPrintState.setVisibility(View.GONE);
        }
    };

    //Foolview vars
    private boolean intruderPhotoTaken = false;
    /**
     * Grows with each wrong non-empty entry, is kept across refresh calls, and goes back to zero
     * only in reset.
     */
    private int wrongAttemptCount = 0;

    /**
     * Leaves all views unbound, because only the five-argument constructor inflates and binds the
     * layout.
     */
    public PasswordLockView(Context context) {
        super(context);
    }

    /**
     * The fields are assigned before initView because bindViews and showAppInfo read lockService,
     * targetPackage and fromDashboard.
     */
    public PasswordLockView(AppLockService service, String packageName, Context context, boolean fromDashboardActivity, ManageSpaceActivity manageSpaceActivity) {
        super(context);
        this.lockService = service;
        this.fromDashboard = fromDashboardActivity;
        this.targetPackage = packageName;
        this.manageSpaceActivity = manageSpaceActivity;

        initView(context);
    }

    /*----------------------------------------------
    |   INFLATE THE PASSWORD LOCK LAYOUT
    =============================================*/
    private void initView(Context context) {

        ErrorLogger.logError("initview", "==============initview==============");

        // Set first because bindViews and everything after it read appContext.
        appContext = context;
        //inflate the layout
        LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //check from where is the lock called
        if (lockService != null)
            rootView = layoutInflator.inflate(R.layout.password_lock_view, this, true);
        else

            rootView = layoutInflator.inflate(R.layout.locktype_password_lock_view, this, true);

        // Binding also applies the background, the mask, the app info and the theme, so the view
        // is fully set up when the constructor returns.
        bindViews(rootView);
    }

    /**
     * Binds the views in order, then chooses the background, creates the mask if enabled, and ends
     * with showAppInfo followed by applyTheme.
     */
    private void bindViews(View view) {

        mainFrame = (FrameLayout) view.findViewById(R.id.lnrmain);

        //get the password input edit text
        passwordInput = (EditText) view.findViewById(R.id.edtpassword);
        // Handles password submission from the keyboard.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action is checked, but the listener returns true for every action,
                // so all editor actions are consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // Whitespace is trimmed from the typed text before it is compared with the
                    // stored password string.
                    if (AppUtils.getStringPref(appContext, PreferenceKeys.passwordLockStringKey, "").equals(passwordInput.getText().toString().trim())) {

                        AppUtils.hideSoftKeyboard(appContext, v);
                        onUnlockSuccess();

                    } else {

                        // Input that is empty after trimming is ignored: no vibration, no shake
                        // and no counted attempt.
                        if (passwordInput.getText().toString().trim().length() > 0) {

                            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                            Animation shake = AnimationUtils.loadAnimation(appContext, R.anim.shake);
                            // The input is disabled while the shake runs, then cleared, re-enabled
                            // and given the keyboard when the shake ends.
                            shake.setAnimationListener(new Animation.AnimationListener() {
                                @Override public void onAnimationStart(Animation animation) {
                                    passwordInput.setEnabled(false);
                                }

                                @Override public void onAnimationEnd(Animation animation) {
                                    passwordInput.setText("");
                                    passwordInput.setEnabled(true);
                                    AppUtils.toggleSoftKeyboard(appContext, passwordInput);
                                }

                                @Override public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            passwordInput.startAnimation(shake);

                            // The attempt is counted right away instead of after the shake, so
                            // crossing the threshold can send the user home while the shake is
                            // still running.
                            recordWrongAttempt();
                        }
                    }
                }
                return true;
            }
        });

        //init main content layout reference
        contentLayout = (LinearLayout) view.findViewById(R.id.lnr);

        fingerPrintState = (FingerPrintStateView) view.findViewById(R.id.fingerprintstateview);

        // Only the service layout gets a top margin equal to the status bar height, and it is
        // applied to both the content layout and the fingerprint state view.
        if (lockService != null) {

            //fix the top spacing for main layout
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
            params.setMargins(0, AppUtils.getStatusBarHeight(appContext), 0, 0);
            contentLayout.setLayoutParams(params);

            //fix the top spacing for finger print layout as well
            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) fingerPrintState.getLayoutParams();
            params2.setMargins(0, AppUtils.getStatusBarHeight(appContext), 0, 0);
            fingerPrintState.setLayoutParams(params2);
        }

        //forgot password icon
        forgotImage = (ImageView) view.findViewById(R.id.imgforgotpassword);
        forgotImage.setOnClickListener(forgotClickListener);
        // The forgot icon shows only when the locked package is this app itself; INVISIBLE keeps
        // its space in the layout.
        if ((targetPackage).equals(appContext.getPackageName())) {
            forgotImage.setVisibility(View.VISIBLE);
        } else {
            forgotImage.setVisibility(View.INVISIBLE);
        }

        //get background image view
        backgroundImage = (ImageView) view.findViewById(R.id.imgview);

        //get application name as text
        appNameText = (TextView) view.findViewById(R.id.txtappname);

        //get application icon
        appIconImage = (ImageView) view.findViewById(R.id.imgappicon);

        //see if there is a theme package chosen
        if (!AppUtils.isSavedThemeEmpty(appContext) && AppUtils.isPackageInstalled(appContext, AppUtils.getSavedThemePackage(appContext))) {

            //this way we use this package instead of default
            themePackage = AppUtils.getSavedThemePackage(appContext);
        }

        //check if there is a custom background color existed, use that and if not, try to use theme package background
        BitmapDrawable customBgBitmapDrawable = AppUtils.getCustomBackgroundDrawable(appContext);
        // A custom background takes priority, and the theme's pattern_bg is used only when there
        // is no custom background and a theme package is set.
        if (customBgBitmapDrawable == null) {


            if (themePackage.length() > 0) {
                //call for theme pack drawable
                String packageName = AppUtils.getSavedThemePackage(appContext);
                // Reads the saved theme package again, which is the same value as above.
                themePackage = packageName;
                ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName " + packageName);
                if (backgroundImage != null) {
                    //change main background
                    BitmapDrawable drawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(backgroundImage.getContext(), themePackage, "pattern_bg");
                    // A theme without pattern_bg leaves the layout's default background.
                    if (drawable != null) {
                        //change main background screen
                        Bitmap croppedBitmap = AppUtils.centerCropBitmap(drawable.getBitmap());
                        backgroundImage.setImageBitmap(croppedBitmap);
                    }
                } else {
                    ErrorLogger.logError("imgview", "imgview null");
                }
            } else {
                //no theme package is installed so use default
                ErrorLogger.logError("Default Theme", "Default Theme");
            }
        } else {
            // Both the custom and the theme background are center-cropped before they are shown.
            Bitmap croppedBitmap = customBgBitmapDrawable.getBitmap();
            if (croppedBitmap != null) {

                backgroundImage.setImageBitmap(AppUtils.centerCropBitmap(croppedBitmap));
            }
        }

        //if this is an update, then show magic view, else show normal
        if (AppUtils.isMaskEnabled(appContext)) {

            //show this dialog
            magicView = new MagicViewClass(appContext, mainFrame, lockCallback);
        }

        //see what app info to show if any
        showAppInfo();
        //apply theme accordingly
        applyTheme();
    }

    /**
     * Return back to android Home screen, this can be used for close or exit from passwordlock screen
     */
    private void goHome() {

        // Starts the home screen first and hides the lock 250 ms later; without a service, only
        // the home intent runs.
        Intent gotoHomeIntent = new Intent(Intent.ACTION_MAIN);
        gotoHomeIntent.addCategory(Intent.CATEGORY_HOME);
        gotoHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(gotoHomeIntent);

        //wait for sometime to allow the home screen switching
        Handler h = new Handler();
        // The delay keeps the lock visible while the home screen starts.
        h.postDelayed(new Runnable() {
            public void run() {
                //hide the lock
                if (lockService != null)
                    lockService.hidePasswordLock();
            }
        }, 250);
    }

    /**
     * Each resource (pass_input_bg, more, pass_color) comes from the theme package if one is set,
     * or else from this app. A missing drawable leaves the layout default, but the text color is
     * always set.
     */
    private void applyTheme() {

        //check if we can apply new theme root package, else use default
        if (themePackage.length() > 0) {
            //get input bg and apply
            BitmapDrawable inputBgBitmapDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(appContext, themePackage, "pass_input_bg");
            // setBackground exists only from API 16, so older releases use setBackgroundDrawable.
            if (inputBgBitmapDrawable != null) {
                //change text box background
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    passwordInput.setBackground(inputBgBitmapDrawable);
                else
                    passwordInput.setBackgroundDrawable(inputBgBitmapDrawable);
            }
        } else {
            //use default theme
            BitmapDrawable inputBgBitmapDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(appContext, appContext.getPackageName(), "pass_input_bg");
            // Same version check as the theme branch, but with this app's drawable.
            if (inputBgBitmapDrawable != null) {
                //change text box background
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    passwordInput.setBackground(inputBgBitmapDrawable);
                else
                    passwordInput.setBackgroundDrawable(inputBgBitmapDrawable);
            }
        }

        //check if we can apply new theme root package, else use default
        if (themePackage.length() > 0) {
            //get forgot password icon bg from theme package or default one
            BitmapDrawable forgotBitmapDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(appContext, themePackage, "more");

            if (forgotBitmapDrawable != null) {
                //change forgot icon background
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    forgotImage.setBackground(forgotBitmapDrawable);
                else
                    forgotImage.setBackgroundDrawable(forgotBitmapDrawable);
            }
        } else {
            //use default theme
            BitmapDrawable forgotBitmapDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(appContext, appContext.getPackageName(), "more");
            if (forgotBitmapDrawable != null) {
                //change forgot icon background
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    forgotImage.setBackground(forgotBitmapDrawable);
                else
                    forgotImage.setBackgroundDrawable(forgotBitmapDrawable);
            }
        }

        //change text color in password input
        if (themePackage.length() > 0) {
            // Whatever color value comes back is applied to the input below without a check.
            inputTextColor = AppUtils.getColorFromApp(appContext, themePackage, "pass_color");
        } else {
            inputTextColor = AppUtils.getColorFromApp(appContext, appContext.getPackageName(), "pass_color");
        }
        passwordInput.setTextColor(inputTextColor);
        // The cursor is shown whatever the theme is.
        passwordInput.setCursorVisible(true);
    }

    /**
     * Runs at construction and on each refresh. It resolves currentPackage and shows its label and
     * icon. It then either shows the mask with the input disabled, or enables the input, starts
     * fingerprint listening and opens the keyboard. A NameNotFoundException for an unknown package
     * skips the rest, and any other exception is caught by the outer block.
     */
    private void showAppInfo() {

        try {

            if (targetPackage != null) {

                //handling for device admin enabled screen
                if (targetPackage.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {
                    // For the device admin screen, this app's own label and icon are shown
                    // instead.
                    currentPackage = appContext.getPackageName();
                } else {
                    currentPackage = targetPackage;
                }

                try {

                    // An empty package skips every UI update here, so the input keeps whatever
                    // state it had.
                    if (currentPackage.length() > 0) {

                        ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(currentPackage, 0);
                        String title = appContext.getPackageManager().getApplicationLabel(info).toString();

                        appNameText.setText(title);
                        Drawable icon = appContext.getPackageManager().getApplicationIcon(currentPackage);
                        appIconImage.setImageDrawable(icon);

                        //if is an update, then show the magic view
                        if (AppUtils.isMaskEnabled(appContext)) {

                            // Hides the keyboard and disables the input 200 ms later, after the
                            // mask has already been shown below.
                            passwordInput.postDelayed(new Runnable() {
                                @Override public void run() {
                                    AppUtils.hideSoftKeyboard(appContext, passwordInput);
                                    passwordInput.setEnabled(false);

                                }
                            }, 200);

                            // Created here if the mask setting was turned on after bindViews ran.
                            if (magicView == null)
                                magicView = new MagicViewClass(appContext, mainFrame, lockCallback);
                            magicView.resetScanner();
                            magicView.showStoppedMessage(title);
                            magicView.showMask();

                        } else {

                            // Removes a mask left from an earlier refresh when the setting is now
                            // off.
                            if (magicView != null)
                                magicView.hideMask();

                            //start the fingerprint lock if it is available and enabled
                            if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintAvailableKey, false)) {

                                if(AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintKey, false)){
                                    AppUtils.startFingerprintListening(lockService, appContext, fingerprintCallback);
                                }
                            }

                            // Enabled explicitly because an earlier masked showing may have
                            // disabled it.
                            passwordInput.setEnabled(true);
                            passwordInput.requestFocus();
                            passwordInput.postDelayed(new Runnable() {
                                @Override public void run() {
                                    AppUtils.toggleSoftKeyboard(appContext, passwordInput);
                                }
                            }, 200);
                        }

                        // Visibility depends only on the enabled preference, not the available
                        // one; onUnavailable can still hide the view later.
                        if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintKey, false)) {
                            fingerPrintState.setVisibility(View.VISIBLE);
                        } else {
                            fingerPrintState.setVisibility(View.GONE);
                        }

                        //check for any custom random background, or act as default
                        if (appContext != null) {

                            // A random background, when there is one, replaces the background
                            // chosen in bindViews on every showAppInfo call.
                            BitmapDrawable randBitmapDrawable = AppUtils.getRandomBackDrawable(appContext);
                            if (randBitmapDrawable != null) {
                                Bitmap croppedBitmap = randBitmapDrawable.getBitmap();
                                if (croppedBitmap != null) {
                                    Bitmap crop = AppUtils.centerCropBitmap(croppedBitmap);
                                    backgroundImage.setImageBitmap(crop);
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

    private void clearInput() {
        //clear the password input
        passwordInput.setText("");
    }

    /**
     * Picks one unlock path: with a service it hides the lock and grants a temporary unlock, from
     * the dashboard it restarts DashboardActivity, and otherwise it opens ClearDataActivity and
     * closes the manage-space screen.
     */
    private void onUnlockSuccess() {

        if (lockService != null) {

            //check for available interstitials if any
            lockService.maybeShowInterstitial(appContext);

            //wait a little before hiding the lock
            Handler h = new Handler();
            // After 250 ms, hides the lock and then marks targetPackage as temporarily unlocked.
            h.postDelayed(new Runnable() {
                public void run() {

                    //hide the lock
                    lockService.hidePasswordLock();

                    //allow temporary unlock for this package
                    lockService.markTempUnlock(targetPackage);
                }
            }, 250);

        } else if (fromDashboard) {

            Intent intent = new Intent(appContext, DashboardActivity.class);
            // Passes on the "theme" extra when the launch intent has it, so setLaunchIntent must
            // have been called first.
            if (launchIntent.hasExtra("theme")) {
                intent.putExtra("theme", "theme");
            }
            // Together with NEW_TASK, CLEAR_TASK clears the task so the dashboard becomes its only
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);

        } else if (lockService == null && !fromDashboard) {

            Intent intent = new Intent(appContext, ClearDataActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
            // Closes the manage-space screen and then resets the counters and input for the next
            // use.
            manageSpaceActivity.finishScreen();
            reset();
        }
    }

    /**
     * Reads the threshold as a string (default "3"), and Integer.parseInt throws if it is not an
     * integer. Example with threshold 3, capture on and photo-added on: attempts 1 and 2 do
     * nothing, attempt 3 captures once and runs onTooManyAttempts, and attempt 4 skips the capture
     * but runs onTooManyAttempts again.
     */
    private void recordWrongAttempt() {

        //inc this value
        wrongAttemptCount++;
        ErrorLogger.logError("Default_Wrong_Attempt", "Default_Wrong_Attempt " + AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3") + " WrongAttempt " + wrongAttemptCount);
        //check if there is a photo to get
        if (AppUtils.getStringPref(appContext, PreferenceKeys.photoCaptureIntrudersOnOffKey, DefaultValues.stringZero).equals(DefaultValues.stringOne) && AppUtils.getStringPref(appContext, PreferenceKeys.isIntruderPhotoAddedKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
            //check for photo to be taken and also wrong counts
            if (!intruderPhotoTaken) {

                // intruderPhotoTaken limits the capture to one per reset, even though later
                // attempts also reach the threshold.
                if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                    intruderPhotoTaken = true;
                    //start take photo process
                    CameraCapture captureSession = new CameraCapture(appContext);
                    captureSession.startCapture(currentPackage);
                }
            }
            // Unlike the capture, this runs on every attempt at or above the threshold.
            if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                //start the fool mode
                onTooManyAttempts();
            }
        } else {
            //check if there is a photo to get
            if (AppUtils.getStringPref(appContext, PreferenceKeys.photoCaptureIntrudersOnOffKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
                //check for photo to be taken and also wrong counts
                if (!intruderPhotoTaken) {

                    // With capture on but no photo added, only the capture happens at the
                    // threshold and fool mode never starts here.
                    if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                        intruderPhotoTaken = true;
                        //start take photo process
                        CameraCapture captureSession = new CameraCapture(appContext);
                        captureSession.startCapture(currentPackage);
                    }
                }
            } else {
                //no photo, just check for fool mode
                if (AppUtils.getStringPref(appContext, PreferenceKeys.foolSnooperOnOffKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
                    // With capture off, fool mode starts only when the fool setting is on, again
                    // at every attempt at or above the threshold.
                    if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                        onTooManyAttempts();
                    }
                }
            }

        }
    }

    /**
     * Sends the user home right away, hides the lock when a service exists, and starts a FoolView;
     * no reference to the FoolView is kept.
     */
    private void onTooManyAttempts() {

        //go home
        Intent gotoHomeIntent = new Intent(Intent.ACTION_MAIN);
        gotoHomeIntent.addCategory(Intent.CATEGORY_HOME);
        gotoHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(gotoHomeIntent);

        //hide the lock
        if (lockService != null)
            lockService.hidePasswordLock();

        //get the fool picture and start fool view
        new FoolView(appContext, "-1");
    }

    /**
     * Only forwards to the superclass.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Must be set before a dashboard-path unlock, because onUnlockSuccess reads it there.
     */
    public void setLaunchIntent(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

    /**
     * Swaps the caller-specific fields and reruns showAppInfo only. The theme, the bindViews
     * background, appContext and the attempt counters stay as they were.
     */
    public void refresh(AppLockService lockService, String packageName, Context applicationContext, boolean fromDashboard, ManageSpaceActivity manageSpaceActivity) {

        this.lockService = lockService;
        this.fromDashboard = fromDashboard;
        this.targetPackage = packageName;
        this.manageSpaceActivity = manageSpaceActivity;

        //show app info and set state
        showAppInfo();
    }

    /**
     * Reads a stored flag and does not compare the current background with anything.
     */
    public boolean isBackgroundChanged() {
        return AppUtils.getBooleanPref(appContext, PreferenceKeys.backgroundThemeChangePerfectKey, false);
    }

    //catch this event here
    @Override public boolean dispatchKeyEvent(KeyEvent event) {

        ErrorLogger.logError("getKeyCode", "getKeyCode " + event.getKeyCode());
        ErrorLogger.logError("getAction", "getAction " + event.getAction());

        // Only the back key's ACTION_UP is consumed and sends the user home; its ACTION_DOWN and
        // all other keys go to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Consume the event
            goHome();
        } else {
            return super.dispatchKeyEvent(event);
        }
        // Returning true tells the framework the back release was handled.
        return true;
    }

    /**
     * Empty when the default theme is in use.
     */
    public String getThemePackage() {
        return themePackage;
    }

    /**
     * Clears the device admin lock flag when that screen is the target, sets both intruder
     * counters to their start values, and empties the input. Any exception is printed and the
     * remaining steps are skipped.
     */
    public void reset() {

        try {

            //reset the lock flag for the device admin screen
            if (targetPackage.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {

                // Stored as a string constant, not as a boolean preference.
                AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse);
            }

            // Lets a new round of wrong attempts reach the threshold again and allows one more
            // intruder photo.
            wrongAttemptCount = 0;
            intruderPhotoTaken = false;

            //reset states
            clearInput();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
