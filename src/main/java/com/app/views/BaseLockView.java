package com.app.views;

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
import com.ixnotix.applock.DashboardActivity;
import com.ixnotix.applock.ForgotPasswordActivity;
import com.ixnotix.applock.R;

/**
 * Shared set-up of the picture and paint lock screens: background, app label/icon, forgot popup, fingerprint,
 * mask, wrong attempts (intruder photo, fool view), unlock, refresh and reset. Subclasses supply the unlock input.
 */
public abstract class BaseLockView extends MagicViewClass {

    // Declare Variables
    private AppLockService lockService;
    private ManageSpaceActivity manageSpaceActivity;
    protected Context appContext;
    private TextView appNameText;
    protected TextView messageText;
    private ImageView backgroundImage, appIconImage, forgotImage;
    private String themePackage = "";
    private String targetPackage = "";
    private PopupDialog popupWindow;
    private Intent launchIntent;
    private LinearLayout contentLayout;
    private View rootView;
    protected FrameLayout mainFrame;
    private FingerPrintStateView fingerPrintState;
    private boolean fromDashboard;

    private MagicViewClass magicView;

    View.OnClickListener forgotClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            RelativeLayout viewGroup = (RelativeLayout) LayoutInflater.from(appContext).inflate(R.layout.pop_forgot_lock, null);
            TextView forgotText = (TextView) viewGroup.findViewById(R.id.forgotpassword);
            forgotText.setText(appContext.getString(getForgotTextId()));
            forgotText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent forgotIntent = new Intent(appContext, ForgotPasswordActivity.class);
                    forgotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(forgotIntent);
                    popupWindow.dismiss();
                }
            });

            popupWindow = new PopupDialog(appContext, R.style.PopupAnimation, viewGroup, viewGroup);
            popupWindow.show(forgotImage);
        }
    };

    private MagicMaskCallback lockCallback = new MagicMaskCallback() {
        @Override public void onMaskDismissed() {

            setInputEnabled(true);

            if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintAvailableKey, false)) {

                if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintKey, false)) {
                    AppUtils.startFingerprintListening(lockService, appContext, fingerprintCallback);
                }
            }
        }

        @Override public void onCrashConfirmed() {
            goHome();
        }
    };

    private FingerprintCallback fingerprintCallback = new FingerprintCallback() {
        @Override public void onNotRecognised() {
            fingerPrintState.setState(2);
        }

        @Override public void onError(int i, CharSequence ch) {
            if (i == 7) {
                fingerPrintState.setState(3);
            }
        }

        @Override public void onRecognised() {
            fingerPrintState.setState(1);
            onUnlockSuccess();
        }

        @Override public void onUnavailable() {
            fingerPrintState.setVisibility(View.GONE);
        }
    };

    //Foolview vars
    private boolean intruderPhotoTaken = false;
    private int wrongAttemptCount = 0;

    /**
     * Keeps the arguments only; the subclass constructor calls {@link #initView(Context)} once its own fields are set.
     */
    protected BaseLockView(AppLockService service, String packageName, Context context, boolean fromDashboardActivity, ManageSpaceActivity manageSpaceActivity) {
        super(context);
        this.lockService = service;
        this.fromDashboard = fromDashboardActivity;
        this.targetPackage = packageName;
        this.manageSpaceActivity = manageSpaceActivity;
    }

    /**
     * Layout inflated when shown by the lock service (serviceLayout) or from the app itself.
     */
    protected abstract int getLayoutId(boolean serviceLayout);

    /**
     * Id of the hint text view in the layout.
     */
    protected abstract int getMessageViewId();

    /**
     * Hint shown while waiting for the input.
     */
    protected abstract int getEnterMessageId();

    /**
     * Text of the forgot popup.
     */
    protected abstract int getForgotTextId();

    /**
     * Sets up the unlock input, after the background and before the mask.
     */
    protected abstract void initInput(View view);

    protected abstract void setInputEnabled(boolean enabled);

    protected abstract void clearInput();

    /**
     * Hides this lock when it is shown by the lock service.
     */
    protected abstract void hideLock();

    /*----------------------------------------------
    |   INFLATE THE LOCK LAYOUT
    =============================================*/
    protected void initView(Context context) {

        ErrorLogger.logError("initview", "==============initview==============");

        appContext = context;
        //inflate the layout
        LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //check from where is the lock called
        rootView = layoutInflator.inflate(getLayoutId(lockService != null), this, true);

        bindViews(rootView);
    }

    private void bindViews(View view) {

        mainFrame = (FrameLayout) view.findViewById(R.id.lnrmain);

        //hint text
        messageText = (TextView) view.findViewById(getMessageViewId());
        messageText.setText(appContext.getString(getEnterMessageId()));

        //init main content layout reference
        contentLayout = (LinearLayout) view.findViewById(R.id.lnr);

        fingerPrintState = (FingerPrintStateView) view.findViewById(R.id.fingerprintstateview);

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

        //check if there is a custom background, use that and if not, try to use theme package background
        BitmapDrawable customBgBitmapDrawable = AppUtils.getCustomBackgroundDrawable(appContext);
        if (customBgBitmapDrawable == null) {

            if (themePackage.length() > 0) {
                //call for theme pack drawable
                ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName " + themePackage);
                if (backgroundImage != null) {
                    //change main background
                    BitmapDrawable drawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(backgroundImage.getContext(), themePackage, "pattern_bg");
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
            Bitmap croppedBitmap = customBgBitmapDrawable.getBitmap();
            if (croppedBitmap != null) {

                backgroundImage.setImageBitmap(AppUtils.centerCropBitmap(croppedBitmap));
            }
        }

        //set up the unlock input
        initInput(view);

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
     * Return back to android Home screen, this can be used for close or exit from the lock screen
     */
    private void goHome() {

        Intent gotoHomeIntent = new Intent(Intent.ACTION_MAIN);
        gotoHomeIntent.addCategory(Intent.CATEGORY_HOME);
        gotoHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(gotoHomeIntent);

        //wait for sometime to allow the home screen switching
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                //hide the lock
                if (lockService != null)
                    hideLock();
            }
        }, 250);
    }

    private void applyTheme() {

        //get forgot password icon bg from theme package or default one
        String iconPackage = themePackage.length() > 0 ? themePackage : appContext.getPackageName();
        BitmapDrawable forgotBitmapDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(appContext, iconPackage, "more");
        if (forgotBitmapDrawable != null) {
            //change forgot icon background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                forgotImage.setBackground(forgotBitmapDrawable);
            else
                forgotImage.setBackgroundDrawable(forgotBitmapDrawable);
        }
    }

    private void showAppInfo() {

        try {

            if (targetPackage != null) {

                try {

                    if (targetPackage.length() > 0) {

                        ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(targetPackage, 0);
                        String title = appContext.getPackageManager().getApplicationLabel(info).toString();

                        appNameText.setText(title);
                        Drawable icon = appContext.getPackageManager().getApplicationIcon(targetPackage);
                        appIconImage.setImageDrawable(icon);

                        //if is an update, then show the magic view
                        if (AppUtils.isMaskEnabled(appContext)) {

                            setInputEnabled(false);
                            if (magicView == null)
                                magicView = new MagicViewClass(appContext, mainFrame, lockCallback);
                            magicView.showMask();
                            magicView.showStoppedMessage(title);
                            magicView.resetScanner();

                        } else {

                            if (magicView != null)
                                magicView.hideMask();

                            //start the fingerprint lock if it is available and enabled
                            if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintAvailableKey, false)) {

                                if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintKey, false)) {
                                    AppUtils.startFingerprintListening(lockService, appContext, fingerprintCallback);
                                }
                            }

                            setInputEnabled(true);
                        }

                        if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintKey, false)) {
                            fingerPrintState.setVisibility(View.VISIBLE);
                        } else {
                            fingerPrintState.setVisibility(View.GONE);
                        }

                        //check for any custom random background, or act as default
                        BitmapDrawable randBitmapDrawable = AppUtils.getRandomBackDrawable(appContext);
                        if (randBitmapDrawable != null) {
                            Bitmap croppedBitmap = randBitmapDrawable.getBitmap();
                            if (croppedBitmap != null) {
                                Bitmap crop = AppUtils.centerCropBitmap(croppedBitmap);
                                backgroundImage.setImageBitmap(crop);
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
     * Wrong input: vibrate (if enabled) and show the given message; the subclass then calls {@link #recordWrongAttempt()}.
     */
    protected void showWrongInput(int messageId) {

        if (AppUtils.getStringPref(appContext, PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne).equals(DefaultValues.stringOne)) {
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
        messageText.setText(appContext.getString(messageId));
    }

    protected void onUnlockSuccess() {

        if (lockService != null) {

            //check for available interstitials if any
            lockService.maybeShowInterstitial(appContext);

            //wait a little before hiding the lock
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {

                    //hide the lock
                    hideLock();

                    //allow temporary unlock for this package
                    lockService.markTempUnlock(targetPackage);
                }
            }, 250);

        } else if (fromDashboard) {

            Intent intent = new Intent(appContext, DashboardActivity.class);
            if (launchIntent != null && launchIntent.hasExtra("theme")) {
                intent.putExtra("theme", "theme");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);

        } else {

            Intent intent = new Intent(appContext, ClearDataActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
            manageSpaceActivity.finishScreen();
            reset();
        }
    }

    protected void recordWrongAttempt() {

        //inc this value
        wrongAttemptCount++;
        ErrorLogger.logError("Default_Wrong_Attempt", "Default_Wrong_Attempt " + AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3") + " WrongAttempt " + wrongAttemptCount);
        //check if there is a photo to get
        if (AppUtils.getStringPref(appContext, PreferenceKeys.photoCaptureIntrudersOnOffKey, DefaultValues.stringZero).equals(DefaultValues.stringOne) && AppUtils.getStringPref(appContext, PreferenceKeys.isIntruderPhotoAddedKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
            //check for photo to be taken and also wrong counts
            if (!intruderPhotoTaken) {

                if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                    intruderPhotoTaken = true;
                    //start take photo process
                    CameraCapture captureSession = new CameraCapture(appContext);
                    captureSession.startCapture(targetPackage);
                }
            }
            if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                //start the fool mode
                onTooManyAttempts();
            }
        } else {
            //check if there is a photo to get
            if (AppUtils.getStringPref(appContext, PreferenceKeys.photoCaptureIntrudersOnOffKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
                //check for photo to be taken and also wrong counts
                if (!intruderPhotoTaken) {

                    if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                        intruderPhotoTaken = true;
                        //start take photo process
                        CameraCapture captureSession = new CameraCapture(appContext);
                        captureSession.startCapture(targetPackage);
                    }
                }
            } else {
                //no photo, just check for fool mode
                if (AppUtils.getStringPref(appContext, PreferenceKeys.foolSnooperOnOffKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
                    if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                        onTooManyAttempts();
                    }
                }
            }

        }
    }

    private void onTooManyAttempts() {

        //go home
        Intent gotoHomeIntent = new Intent(Intent.ACTION_MAIN);
        gotoHomeIntent.addCategory(Intent.CATEGORY_HOME);
        gotoHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(gotoHomeIntent);

        //hide the lock
        if (lockService != null)
            hideLock();

        //get the fool picture and start fool view
        new FoolView(appContext, "-1");
    }

    public void setLaunchIntent(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

    public void refresh(AppLockService lockService, String packageName, Context applicationContext, boolean fromDashboard, ManageSpaceActivity manageSpaceActivity) {

        this.lockService = lockService;
        this.fromDashboard = fromDashboard;
        this.targetPackage = packageName;
        this.manageSpaceActivity = manageSpaceActivity;

        //show app info and set state
        showAppInfo();
        clearInput();
    }

    public boolean isBackgroundChanged() {
        return AppUtils.getBooleanPref(appContext, PreferenceKeys.backgroundThemeChangePerfectKey, false);
    }

    //catch this event here
    @Override public boolean dispatchKeyEvent(KeyEvent event) {

        ErrorLogger.logError("getKeyCode", "getKeyCode " + event.getKeyCode());
        ErrorLogger.logError("getAction", "getAction " + event.getAction());

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Consume the event
            goHome();
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    public String getThemePackage() {
        return themePackage;
    }

    public void reset() {

        try {

            //reset the lock flag for the device admin screen
            if (targetPackage.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {

                AppUtils.savePreference(appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse);
            }

            wrongAttemptCount = 0;
            intruderPhotoTaken = false;

            //reset states
            clearInput();
            messageText.setText(appContext.getString(getEnterMessageId()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
