/*
 * Shows a four-digit PIN lock screen with a themed keypad. It can cover a locked app for
 * AppLockService, or guard the dashboard or the manage-space screen. The constructor inflates a
 * layout, binds the keys and loads the keypad images from an installed theme package or from this
 * app's own resources. It then shows the locked app's label and icon. Each digit press stores its
 * digit in the tag of the next empty dot view, and the fourth digit triggers a comparison with the
 * saved PIN. A match, a recognised fingerprint or a dismissed mask leads to the unlock paths; a
 * mismatch locks the keys for one second and counts toward the intruder photo and lockout
 * thresholds. refresh reuses the same inflated view for another package, and reset clears the
 * attempt counters.
 */
package com.app.pinlockview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.app.views.FingerPrintStateView;
import com.app.views.PopupDialog;
import com.ixnotix.applock.DashboardActivity;
import com.ixnotix.applock.ForgotPasswordActivity;
import com.ixnotix.applock.R;

/**
 * The view is itself a MagicViewClass, but the mask it drives is the separate magicView field,
 * built over mainFrame.
 */
public class PinLockView extends MagicViewClass {
    private LinearLayout pinContentLayout;
    private FrameLayout mainFrame;
    private FingerPrintStateView fingerPrintView;
    private MagicViewClass magicView;
    /**
     * Package name of the app being guarded. It is compared with this app's own package to decide
     * whether the forgot button shows, and it is passed to markTempUnlock after a service unlock.
     */
    private String lockedPackage = "";
    private LinearLayout inputContainer;
    private ImageView backgroundImage;
    private TextView appNameView;
    private ImageView appIconView;

    private ImageView numButton1, numButton2, numButton3, numButton4, numButton5, numButton6, numButton7, numButton8, numButton9, num0Button, clearButton, forgotButton;
    private ImageView pinDot1View, pinDot2View, pinDot3View, pinDot4View;
    /**
     * Derived from lockedPackage in loadAppInfo. It is used for the label and icon lookups and as
     * the package handed to the intruder camera capture.
     */
    private String targetPackage = "";

    /**
     * Runs on the main looper so that the delayed restore after a wrong PIN touches the views on
     * the UI thread.
     */
    private Handler resetHandler;
    /**
     * Single dot images shared by all four positions, used only when pinStyleEnabled is true.
     */
    private Drawable pinOnDrawable = null, pinOffDrawable = null, pinWrongDrawable = null;
    /**
     * Per-position dot images, filled only when the chosen resource package has no "pin_input_on"
     * drawable, that is, when pinStyleEnabled is false.
     */
    private Drawable pin1OnDrawable = null, pin1OffDrawable = null, pin1ErrorDrawable = null;
    private Drawable pin2OnDrawable = null, pin2OffDrawable = null, pin2ErrorDrawable = null;
    private Drawable pin3OnDrawable = null, pin3OffDrawable = null, pin3ErrorDrawable = null;
    private Drawable pin4OnDrawable = null, pin4OffDrawable = null, pin4ErrorDrawable = null;
    /**
     * Stays empty unless a saved theme package is installed. An empty value makes every drawable
     * lookup fall back to this app's own package.
     */
    private String themePackage = "";
    private PopupDialog popupPanel;
    /**
     * Set in applyThemeDrawables to whether "pin_input_on" exists in the resource package. It
     * selects between the shared dot images and the per-position ones for every dot-drawing
     * method.
     */
    private boolean pinStyleEnabled = true;
    private View rootView;

    /**
     * Opens a popup anchored on forgotButton. Its text depends on whether pattern lock is
     * selected, and tapping that text opens ForgotPasswordActivity and closes the popup.
     */
    View.OnClickListener forgotClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            RelativeLayout popupView = (RelativeLayout) LayoutInflater.from(appContext).inflate(R.layout.pop_forgot_lock, null);
            TextView forgotText = (TextView) popupView.findViewById(R.id.forgotpassword);
            if (AppUtils.isPatternLockSelected(appContext))
                forgotText.setText(appContext.getString(R.string.forgot_pattern));
            else
                forgotText.setText(appContext.getString(R.string.forgot_pin));


            forgotText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent forgotIntent = new Intent(appContext, ForgotPasswordActivity.class);
                    // NEW_TASK lets the start work when appContext is a service rather than an
                    // activity, as it can be when the view covers another app.
                    forgotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(forgotIntent);

                    // popupPanel is assigned at the end of the outer onClick before this inner
                    // click can fire, so it refers to the popup that was just shown.
                    popupPanel.dismiss();
                }
            });

            popupPanel = new PopupDialog(appContext, R.style.PopupAnimation, popupView, popupView);
            popupPanel.show(forgotButton);
        }
    };

    /**
     * Calls only super. None of the views, drawables or the handler are set up, so only the
     * five-argument constructor yields a working lock screen.
     */
    public PinLockView(Context context) {
        super(context);
    }

    private Context appContext;
    /**
     * Set only through setIntent. The dashboard branch of onUnlockSuccess reads it to decide
     * whether to pass the "theme" extra on.
     */
    private Intent launchIntent;
    /**
     * When lockService is null, this flag picks between the dashboard unlock and the clear-data
     * unlock in onUnlockSuccess.
     */
    private boolean fromDashboard;
    private AppLockService lockService;
    /**
     * Finished after a clear-data unlock, the branch taken when there is neither a service nor a
     * dashboard launch.
     */
    private ManageSpaceActivity manageActivity;
    private Vibrator vibrator;


    /**
     * Stores the service, package and mode before setupView, because bindViews and loadAppInfo
     * read lockService and lockedPackage while building the screen.
     */
    public PinLockView(AppLockService service, String packageName, Context context, boolean fromDashboard, ManageSpaceActivity manageActivity) {
        super(context);
        this.lockService = service;
        this.fromDashboard = fromDashboard;
        this.lockedPackage = packageName;
        this.manageActivity = manageActivity;
        setupView(context);
    }


    /**
     * appContext must be assigned before bindViews, which uses it for preferences, resources and
     * package lookups.
     */
    private void setupView(Context context) {
        ErrorLogger.logError("initview", "==============initview==============");
        appContext = context;
        // A non-null service selects the overlay layout; otherwise the in-app layout is used.
        // refresh does not re-inflate, so this choice stays fixed for the life of the view.
        if (lockService != null) {
            // attachToRoot is true, so the layout's children are added to this view and rootView
            // is this view itself.
            rootView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.default_pinlockview, this, true);

        } else {
            rootView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.locktype_default_pinlockview, this, true);

        }
        bindViews(rootView);
    }

    /**
     * Setup order matters. themePackage has to be resolved before applyThemeDrawables, and
     * loadAppInfo runs after the keys are bound because it may enable or disable them. loadAppInfo
     * can also replace the background chosen here with a random one.
     */
    private void bindViews(View rootView) {

        // --- Bind Views to findViewById ---
        fingerPrintView = (FingerPrintStateView) rootView.findViewById(R.id.fingerprintstateview);
        mainFrame = (FrameLayout) rootView.findViewById(R.id.lnrmain);

        pinContentLayout = (LinearLayout) rootView.findViewById(R.id.lnr);
        // In overlay mode the content and the fingerprint indicator each get a top margin equal to
        // the status bar height, which moves them below the status bar area.
        if (lockService != null) {
            FrameLayout.LayoutParams _params = (FrameLayout.LayoutParams) pinContentLayout.getLayoutParams();
            _params.setMargins(0, AppUtils.getStatusBarHeight(appContext), 0, 0); // substitute parameters for left, top, right, bottom
            pinContentLayout.setLayoutParams(_params);

            FrameLayout.LayoutParams _fingerParams = (FrameLayout.LayoutParams) fingerPrintView.getLayoutParams();
            _fingerParams.setMargins(0, AppUtils.getStatusBarHeight(appContext), 0, 0); // substitute parameters for left, top, right, bottom
            fingerPrintView.setLayoutParams(_fingerParams);
        }

        inputContainer = (LinearLayout) rootView.findViewById(R.id.lnrinputbg);

        forgotButton = (ImageView) rootView.findViewById(R.id.imgforgotpassword);
        forgotButton.setOnClickListener(forgotClickListener);
        // The forgot button is shown only when the screen guards this app itself. INVISIBLE,
        // unlike GONE, keeps its space so the layout does not shift.
        if (lockedPackage.equals(appContext.getPackageName())) {
            forgotButton.setVisibility(View.VISIBLE);
        } else {
            forgotButton.setVisibility(View.INVISIBLE);
        }

        backgroundImage = (ImageView) rootView.findViewById(R.id.imgview);
        appNameView = (TextView) rootView.findViewById(R.id.txtappname);
        appIconView = (ImageView) rootView.findViewById(R.id.imgappicon);

        pinDot1View = (ImageView) rootView.findViewById(R.id.imgcorrect1);
        pinDot2View = (ImageView) rootView.findViewById(R.id.imgcorrect2);
        pinDot3View = (ImageView) rootView.findViewById(R.id.imgcorrect3);
        pinDot4View = (ImageView) rootView.findViewById(R.id.imgcorrect4);

        numButton1 = (ImageView) rootView.findViewById(R.id.imgnum1);
        numButton1.setOnClickListener(digit1Listener);

        numButton2 = (ImageView) rootView.findViewById(R.id.imgnum2);
        numButton2.setOnClickListener(digit2Listener);

        numButton3 = (ImageView) rootView.findViewById(R.id.imgnum3);
        numButton3.setOnClickListener(digit3Listener);

        numButton4 = (ImageView) rootView.findViewById(R.id.imgnum4);
        numButton4.setOnClickListener(digit4Listener);

        numButton5 = (ImageView) rootView.findViewById(R.id.imgnum5);
        numButton5.setOnClickListener(digit5Listener);

        numButton6 = (ImageView) rootView.findViewById(R.id.imgnum6);
        numButton6.setOnClickListener(digit6Listener);

        numButton7 = (ImageView) rootView.findViewById(R.id.imgnum7);
        numButton7.setOnClickListener(digit7Listener);

        numButton8 = (ImageView) rootView.findViewById(R.id.imgnum8);
        numButton8.setOnClickListener(digit8Listener);

        numButton9 = (ImageView) rootView.findViewById(R.id.imgnum9);
        numButton9.setOnClickListener(digit9Listener);

        num0Button = (ImageView) rootView.findViewById(R.id.imgnum0);
        num0Button.setOnClickListener(digit0Listener);

        clearButton = (ImageView) rootView.findViewById(R.id.imgnumclear);
        clearButton.setOnClickListener(clearClickListener);

        // Message code 3 is the only one handled. It is sent by a wrong PIN in onDigitPressed and
        // puts back the off-state dots and the enabled keys.
        resetHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 3:
                        resetDotBackgrounds();
                        setKeysEnabled(true);
                        break;
                }
            }
        };

        // A saved theme is kept only if its package is still installed. A saved but uninstalled
        // theme therefore behaves like the default theme.
        if (!AppUtils.isSavedThemeEmpty(appContext)) {
            if (AppUtils.isPackageInstalled(appContext, AppUtils.getSavedThemePackage(appContext))) {
                themePackage = AppUtils.getSavedThemePackage(appContext);
            }
        }

        // A custom background from preferences takes precedence. Only when it is null is the
        // theme's "pattern_bg" image used, and with no theme the layout's own background stays.
        final BitmapDrawable colorBackgroundDrawable = AppUtils.getCustomBackgroundDrawable(appContext);
        if (colorBackgroundDrawable == null) {
            if (themePackage.length() > 0) {
                // Re-reads the stored theme package name; this branch is reached only when
                // themePackage was already set from that same preference above.
                themePackage = AppUtils.getSavedThemePackage(appContext);
                ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName " + themePackage);

                if (backgroundImage != null) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(backgroundImage.getContext(), themePackage, "pattern_bg");
                    if (bitmapDrawable != null) {
                        Bitmap bitmap = bitmapDrawable.getBitmap();
                        // centerCropBitmap is applied to both the theme image and the custom image
                        // before they are shown.
                        Bitmap croppedBitmap = AppUtils.centerCropBitmap(bitmap);
                        backgroundImage.setImageBitmap(croppedBitmap);
                    }
                } else {
                    ErrorLogger.logError("imgview", "imgview null");
                }
            } else {
                ErrorLogger.logError("Default Theme", "Default Theme");
            }

        } else {
            Bitmap bitmap = colorBackgroundDrawable.getBitmap();
            if (bitmap != null) {
                Bitmap croppedBitmap = AppUtils.centerCropBitmap(bitmap);
                backgroundImage.setImageBitmap(croppedBitmap);

            }

        }

        // The mask is created here only if enabled. loadAppInfo also creates it lazily, so a later
        // refresh after the setting is turned on still gets one.
        if (AppUtils.isMaskEnabled(appContext)) {
            magicView = new MagicViewClass(appContext, mainFrame, authCallback);
        }

        loadAppInfo();

        applyThemeDrawables();
    }

    /**
     * Toggles the ten digit keys and the clear key together. forgotButton is never disabled, so
     * the forgot popup stays reachable while input is locked.
     */
    private void setKeysEnabled(boolean b) {
        num0Button.setEnabled(b);
        numButton1.setEnabled(b);
        numButton2.setEnabled(b);
        numButton3.setEnabled(b);
        numButton4.setEnabled(b);
        numButton5.setEnabled(b);
        numButton6.setEnabled(b);
        numButton7.setEnabled(b);
        this.numButton8.setEnabled(b);
        numButton9.setEnabled(b);
        this.clearButton.setEnabled(b);
    }

    /**
     * The dot views double as the input buffer. Each tag holds one digit string, and the first dot
     * whose tag is null receives the new digit. For example, pressing 1, 9, 8 and 4 sets the tags
     * to "1", "9", "8" and "4", and the fourth press builds "1984" for the comparison.
     */
    private void onDigitPressed(String digit) {
        // The preference default is the value compared against, so a missing vibration setting
        // means vibrate.
        if (AppUtils.getStringPref(appContext, PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne).equals(DefaultValues.stringOne)) {
            vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
        if (pinDot1View.getTag() == null) {
            pinDot1View.setTag("" + digit);
            setDot1Filled();

        } else if (pinDot2View.getTag() == null) {
            pinDot2View.setTag("" + digit);
            setDot2Filled();

        } else if (pinDot3View.getTag() == null) {
            pinDot3View.setTag("" + digit);
            setDot3Filled();

        } else if (pinDot4View.getTag() == null) {
            pinDot4View.setTag("" + digit);
            setDot4Filled();

            // The check runs only once all four dots hold a digit; the first three presses just
            // fill dots.
            String correctCode = AppUtils.getSavedPin(appContext);

            String enteredCode = pinDot1View.getTag() + "" + pinDot2View.getTag() + "" + pinDot3View.getTag() + "" + pinDot4View.getTag();
            if (correctCode.equals(enteredCode)) {
                // Input is cleared before the unlock actions so that a reused or refreshed view
                // starts with four empty dots.
                resetInput();
                onUnlockSuccess();

            } else {
                // onWrongAttempt runs first, so its thresholds see the updated count before the
                // dots are cleared.
                onWrongAttempt();
                // Tags are cleared right away so the next accepted press starts again at dot 1,
                // while the error images remain visible.
                pinDot1View.setTag(null);
                pinDot2View.setTag(null);
                pinDot3View.setTag(null);
                pinDot4View.setTag(null);
                setDotsErrorBackgrounds();
                // Keys stay disabled for 1000 ms so the error state cannot be overwritten by new
                // presses until the handler restores it.
                setKeysEnabled(false);
                // the handler restores the dots and keys after one second
                Message message = new Message();
                message.what = 3;
                resetHandler.sendMessageDelayed(message, 1000);
            }
        }
    }

    /**
     * Used by the back key and a confirmed crash from the mask. It launches the home screen and,
     * only in overlay mode, hides the lock 250 ms later.
     */
    private void goHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(startMain);

        // This Handler binds to the calling thread's looper. The back key and the mask callback
        // call goHome from the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lockService != null) {
                    AppLockService.hidePinLock();
                }
            }
        }, 250);
    }

    /**
     * Every image lookup goes to themePackage when it is set, else to this app's own package. Dot
     * drawables are loaded before resetDotBackgrounds runs, and the key state lists are built
     * last.
     */
    private void applyThemeDrawables() {
        // The presence of "pin_input_on" decides between the shared and the per-position dot
        // images. For example, a theme that ships only "pin_input1_on" to "pin_input4_on" gets
        // pinStyleEnabled set to false.
        if (themePackage.length() > 0) {
            if (AppUtils.getPackageDrawable(appContext, themePackage, "pin_input_on") != null) {
                pinStyleEnabled = true;
            } else {
                pinStyleEnabled = false;
            }
        } else {
            if (AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input_on") != null) {
                pinStyleEnabled = true;
            } else {
                pinStyleEnabled = false;
            }
        }

        if (themePackage.length() > 0) {
            BitmapDrawable bgInput = (BitmapDrawable) AppUtils.getDrawableFromPackage(appContext, themePackage, "bg_input");
            if (bgInput != null) {
                // setBackground exists from Jelly Bean onward; older releases use
                // setBackgroundDrawable for the same effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    inputContainer.setBackground(bgInput);
                } else {
                    inputContainer.setBackgroundDrawable(bgInput);
                }
            }
        } else {
            BitmapDrawable bgInput = (BitmapDrawable) AppUtils.getDrawableFromPackage(appContext, appContext.getPackageName(), "bg_input");
            if (bgInput != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    inputContainer.setBackground(bgInput);
                } else {
                    inputContainer.setBackgroundDrawable(bgInput);
                }
            }
        }

        // Only one of the two drawable groups gets loaded; the other keeps its null initial
        // values. The dot methods never read that group because they branch on the same flag.
        if (themePackage.length() > 0) {
            if (pinStyleEnabled) {
                pinOnDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input_on");
                pinOffDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input_off");
                pinWrongDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input_wrong");

            } else {
                pin1OnDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input1_on");
                pin1OffDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input1_off");
                pin1ErrorDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input1_error");

                pin2OnDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input2_on");
                pin2OffDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input2_off");
                pin2ErrorDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input2_error");

                pin3OnDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input3_on");
                pin3OffDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input3_off");
                pin3ErrorDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input3_error");

                pin4OnDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input4_on");
                pin4OffDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input4_off");
                pin4ErrorDrawable = AppUtils.getPackageDrawable(appContext, themePackage, "pin_input4_error");

            }

        } else {
            if (pinStyleEnabled) {
                pinOnDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input_on");
                pinOffDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input_off");
                pinWrongDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input_wrong");

            } else {
                pin1OnDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input1_on");
                pin1OffDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input1_off");
                pin1ErrorDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input1_error");

                pin2OnDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input2_on");
                pin2OffDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input2_off");
                pin2ErrorDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input2_error");

                pin3OnDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input3_on");
                pin3OffDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input3_off");
                pin3ErrorDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input3_error");

                pin4OnDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input4_on");
                pin4OffDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input4_off");
                pin4ErrorDrawable = AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_input4_error");

            }

        }

        // A missing "more" image leaves the forgot button's background from the layout unchanged.
        if (themePackage.length() > 0) {
            BitmapDrawable forgotDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(appContext, themePackage, "more");
            if (forgotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    forgotButton.setBackground(forgotDrawable);
                } else {
                    forgotButton.setBackgroundDrawable(forgotDrawable);
                }
            }
        } else {
            BitmapDrawable forgotDrawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(appContext, appContext.getPackageName(), "more");
            if (forgotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    forgotButton.setBackground(forgotDrawable);
                } else {
                    forgotButton.setBackgroundDrawable(forgotDrawable);
                }
            }
        }

        // This needs the off-state drawables loaded above; calling it earlier would find only
        // nulls.
        resetDotBackgrounds();


        // A StateListDrawable uses the first state set that matches. The pressed image is added
        // before the empty set, which matches every state; the reverse order would never show the
        // pressed image.
        StateListDrawable stateDrawable1 = new StateListDrawable();
        if (themePackage.length() > 0) {
            stateDrawable1.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, themePackage, "pin1_on"));
            stateDrawable1.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, themePackage, "pin1_off"));
        } else {
            stateDrawable1.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin1_on"));
            stateDrawable1.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin1_off"));
        }
        numButton1.setImageDrawable(stateDrawable1);
        StateListDrawable stateDrawable2 = new StateListDrawable();
        if (themePackage.length() > 0) {
            stateDrawable2.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, themePackage, "pin2_on"));
            stateDrawable2.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, themePackage, "pin2_off"));
        } else {
            stateDrawable2.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin2_on"));
            stateDrawable2.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin2_off"));
        }
        numButton2.setImageDrawable(stateDrawable2);
        StateListDrawable stateDrawable3 = new StateListDrawable();
        if (themePackage.length() > 0) {
            stateDrawable3.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, themePackage, "pin3_on"));
            stateDrawable3.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, themePackage, "pin3_off"));
        } else {
            stateDrawable3.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin3_on"));
            stateDrawable3.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin3_off"));
        }
        numButton3.setImageDrawable(stateDrawable3);
        StateListDrawable stateDrawable4 = new StateListDrawable();
        if (themePackage.length() > 0) {
            stateDrawable4.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, themePackage, "pin4_on"));
            stateDrawable4.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, themePackage, "pin4_off"));
        } else {
            stateDrawable4.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin4_on"));
            stateDrawable4.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin4_off"));
        }
        numButton4.setImageDrawable(stateDrawable4);
        StateListDrawable stateDrawable5 = new StateListDrawable();
        if (themePackage.length() > 0) {
            stateDrawable5.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, themePackage, "pin5_on"));
            stateDrawable5.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, themePackage, "pin5_off"));
        } else {
            stateDrawable5.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin5_on"));
            stateDrawable5.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin5_off"));
        }
        numButton5.setImageDrawable(stateDrawable5);
        StateListDrawable stateDrawable6 = new StateListDrawable();
        if (themePackage.length() > 0) {
            stateDrawable6.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, themePackage, "pin6_on"));
            stateDrawable6.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, themePackage, "pin6_off"));
        } else {
            stateDrawable6.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin6_on"));
            stateDrawable6.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin6_off"));
        }
        numButton6.setImageDrawable(stateDrawable6);
        StateListDrawable stateDrawable7 = new StateListDrawable();
        if (themePackage.length() > 0) {
            stateDrawable7.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, themePackage, "pin7_on"));
            stateDrawable7.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, themePackage, "pin7_off"));
        } else {
            stateDrawable7.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin7_on"));
            stateDrawable7.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin7_off"));
        }
        numButton7.setImageDrawable(stateDrawable7);
        StateListDrawable stateDrawable8 = new StateListDrawable();
        if (themePackage.length() > 0) {
            stateDrawable8.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, themePackage, "pin8_on"));
            stateDrawable8.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, themePackage, "pin8_off"));
        } else {
            stateDrawable8.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin8_on"));
            stateDrawable8.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin8_off"));
        }
        numButton8.setImageDrawable(stateDrawable8);
        StateListDrawable stateDrawable9 = new StateListDrawable();
        if (themePackage.length() > 0) {
            stateDrawable9.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, themePackage, "pin9_on"));
            stateDrawable9.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, themePackage, "pin9_off"));
        } else {
            stateDrawable9.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin9_on"));
            stateDrawable9.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin9_off"));
        }
        numButton9.setImageDrawable(stateDrawable9);
        StateListDrawable stateDrawable0 = new StateListDrawable();
        if (themePackage.length() > 0) {
            stateDrawable0.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, themePackage, "pin0_on"));
            stateDrawable0.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, themePackage, "pin0_off"));
        } else {
            stateDrawable0.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin0_on"));
            stateDrawable0.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin0_off"));
        }
        num0Button.setImageDrawable(stateDrawable0);
        StateListDrawable stateDrawable11 = new StateListDrawable();
        if (themePackage.length() > 0) {
            // The resource names "pin_cancle_on" and "pin_cancle_off" are the names looked up in
            // the package, so a theme must use exactly this spelling for the clear key.
            stateDrawable11.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, themePackage, "pin_cancle_on"));
            stateDrawable11.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, themePackage, "pin_cancle_off"));
        } else {
            stateDrawable11.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_cancle_on"));
            stateDrawable11.addState(new int[]{}, AppUtils.getPackageDrawable(appContext, appContext.getPackageName(), "pin_cancle_off"));
        }
        clearButton.setImageDrawable(stateDrawable11);
    }

    /**
     * Resets all PIN dot backgrounds to the "off" state.
     */
    private void resetDotBackgrounds() {
        // In shared style a null off image skips the update, leaving whatever backgrounds the dots
        // had. In per-position style each image is applied even when null, which removes that
        // dot's background.
        if (pinStyleEnabled) {
            if (pinOffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot1View.setBackground(pinOffDrawable);
                    pinDot2View.setBackground(pinOffDrawable);
                    pinDot4View.setBackground(pinOffDrawable);
                    pinDot3View.setBackground(pinOffDrawable);

                } else {
                    pinDot1View.setBackgroundDrawable(pinOffDrawable);
                    pinDot2View.setBackgroundDrawable(pinOffDrawable);
                    pinDot3View.setBackgroundDrawable(pinOffDrawable);
                    pinDot4View.setBackgroundDrawable(pinOffDrawable);

                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pinDot1View.setBackground(pin1OffDrawable);
                pinDot2View.setBackground(pin2OffDrawable);
                pinDot4View.setBackground(pin4OffDrawable);
                pinDot3View.setBackground(pin3OffDrawable);

            } else {
                pinDot1View.setBackgroundDrawable(pin1OffDrawable);
                pinDot2View.setBackgroundDrawable(pin2OffDrawable);
                pinDot3View.setBackgroundDrawable(pin3OffDrawable);
                pinDot4View.setBackgroundDrawable(pin4OffDrawable);

            }
        }
    }

    /**
     * Sets all PIN dots to the error (wrong) state.
     */
    private void setDotsErrorBackgrounds() {
        // Runs only after a wrong fourth digit, before the handler's reset one second later. The
        // null handling is the same as resetDotBackgrounds but with the wrong and error images.
        if (this.pinStyleEnabled) {
            if (this.pinWrongDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.pinDot1View.setBackground(this.pinWrongDrawable);
                    this.pinDot2View.setBackground(this.pinWrongDrawable);
                    this.pinDot4View.setBackground(this.pinWrongDrawable);
                    this.pinDot3View.setBackground(this.pinWrongDrawable);
                } else {
                    this.pinDot1View.setBackgroundDrawable(this.pinWrongDrawable);
                    this.pinDot2View.setBackgroundDrawable(this.pinWrongDrawable);
                    this.pinDot3View.setBackgroundDrawable(this.pinWrongDrawable);
                    this.pinDot4View.setBackgroundDrawable(this.pinWrongDrawable);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.pinDot1View.setBackground(this.pin1ErrorDrawable);
            this.pinDot2View.setBackground(this.pin2ErrorDrawable);
            this.pinDot4View.setBackground(this.pin4ErrorDrawable);
            this.pinDot3View.setBackground(this.pin3ErrorDrawable);
        } else {
            this.pinDot1View.setBackgroundDrawable(this.pin1ErrorDrawable);
            this.pinDot2View.setBackgroundDrawable(this.pin2ErrorDrawable);
            this.pinDot3View.setBackgroundDrawable(this.pin3ErrorDrawable);
            this.pinDot4View.setBackgroundDrawable(this.pin4ErrorDrawable);
        }
    }

    /**
     * Sets the first PIN dot to the filled state.
     */
    private void setDot1Filled() {
        // The fill and empty methods share one pattern. The shared image is used when
        // pinStyleEnabled is true, the position's own image otherwise, and a null image leaves the
        // current background unchanged.
        if (this.pinStyleEnabled) {
            if (this.pinOnDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.pinDot1View.setBackground(this.pinOnDrawable);
                } else {
                    this.pinDot1View.setBackgroundDrawable(this.pinOnDrawable);
                }
            }
        } else if (this.pin1OnDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.pinDot1View.setBackground(this.pin1OnDrawable);
            } else {
                this.pinDot1View.setBackgroundDrawable(this.pin1OnDrawable);
            }
        }
    }

    /**
     * Resets the first PIN dot to the empty (off) state.
     */
    private void setDot1Empty() {
        // Called only by the clear key when dot 1 holds the last remaining digit.
        if (this.pinStyleEnabled) {
            if (this.pinOffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.pinDot1View.setBackground(this.pinOffDrawable);
                } else {
                    this.pinDot1View.setBackgroundDrawable(this.pinOffDrawable);
                }
            }
        } else if (this.pin1OffDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.pinDot1View.setBackground(this.pin1OffDrawable);
            } else {
                this.pinDot1View.setBackgroundDrawable(this.pin1OffDrawable);
            }
        }
    }

    /**
     * Sets the second PIN dot to the filled state.
     */
    private void setDot2Filled() {
        // Called when the second digit is entered; drawing follows the same rules as dot 1.
        if (this.pinStyleEnabled) {
            if (this.pinOnDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.pinDot2View.setBackground(this.pinOnDrawable);
                } else {
                    this.pinDot2View.setBackgroundDrawable(this.pinOnDrawable);
                }
            }
        } else if (this.pin2OnDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.pinDot2View.setBackground(this.pin2OnDrawable);
            } else {
                this.pinDot2View.setBackgroundDrawable(this.pin2OnDrawable);
            }
        }
    }

    /**
     * Resets the second PIN dot to the empty (off) state.
     */
    private void setDot2Empty() {
        // The clear key reaches this only once dots 3 and 4 are already empty.
        if (this.pinStyleEnabled) {
            if (this.pinOffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.pinDot2View.setBackground(this.pinOffDrawable);
                } else {
                    this.pinDot2View.setBackgroundDrawable(this.pinOffDrawable);
                }
            }
        } else if (this.pin2OffDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.pinDot2View.setBackground(this.pin2OffDrawable);
            } else {
                this.pinDot2View.setBackgroundDrawable(this.pin2OffDrawable);
            }
        }
    }

    /**
     * Sets the third PIN dot to the filled state.
     */
    private void setDot3Filled() {
        // Called on the third digit press, with the same choice of image as the other fill
        // methods.
        if (this.pinStyleEnabled) {
            if (this.pinOnDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.pinDot3View.setBackground(this.pinOnDrawable);
                } else {
                    this.pinDot3View.setBackgroundDrawable(this.pinOnDrawable);
                }
            }
        } else if (this.pin3OnDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.pinDot3View.setBackground(this.pin3OnDrawable);
            } else {
                this.pinDot3View.setBackgroundDrawable(this.pin3OnDrawable);
            }
        }
    }

    /**
     * Resets the third PIN dot to the empty (off) state.
     */
    private void setDot3Empty() {
        // The clear key calls this when dot 4 is empty and dot 3 holds a digit.
        if (this.pinStyleEnabled) {
            if (this.pinOffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.pinDot3View.setBackground(this.pinOffDrawable);
                } else {
                    this.pinDot3View.setBackgroundDrawable(this.pinOffDrawable);
                }
            }
        } else if (this.pin3OffDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.pinDot3View.setBackground(this.pin3OffDrawable);
            } else {
                this.pinDot3View.setBackgroundDrawable(this.pin3OffDrawable);
            }
        }
    }

    /**
     * Sets the fourth PIN dot to the filled state.
     */
    private void setDot4Filled() {
        // Drawn just before the PIN comparison. On a mismatch, setDotsErrorBackgrounds soon
        // replaces this image.
        if (this.pinStyleEnabled) {
            if (this.pinOnDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.pinDot4View.setBackground(this.pinOnDrawable);
                } else {
                    this.pinDot4View.setBackgroundDrawable(this.pinOnDrawable);
                }
            }
        } else if (this.pin4OnDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.pinDot4View.setBackground(this.pin4OnDrawable);
            } else {
                this.pinDot4View.setBackgroundDrawable(this.pin4OnDrawable);
            }
        }
    }

    /**
     * Resets the fourth PIN dot to the empty state.
     */
    private void setDot4Empty() {
        // Reached from the clear key whenever a fourth digit is still stored.
        if (this.pinStyleEnabled) {
            if (this.pinOffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.pinDot4View.setBackground(this.pinOffDrawable);
                } else {
                    this.pinDot4View.setBackgroundDrawable(this.pinOffDrawable);
                }
            }
        } else if (this.pin4OffDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.pinDot4View.setBackground(this.pin4OffDrawable);
            } else {
                this.pinDot4View.setBackgroundDrawable(this.pin4OffDrawable);
            }
        }
    }

    /**
     * Clears the entered PIN, restores the dots and enables the keys.
     */
    private void resetInput() {
        // Unlike the wrong-PIN path, this restores the dots and keys at once, with no one-second
        // delay.
        this.pinDot1View.setTag(null);
        this.pinDot2View.setTag(null);
        this.pinDot3View.setTag(null);
        this.pinDot4View.setTag(null);
        resetDotBackgrounds();
        setKeysEnabled(true);
    }

    /**
     * Loads the locked app's name and icon and sets up the lock screen state.
     */
    private void loadAppInfo() {
        // This also runs from refresh, so it has to leave the view consistent for a new package. A
        // failed package lookup leaves the previous label, icon and key state untouched.
        try {
            if (this.lockedPackage != null) {
                // For the system's device-admin screen, this app's own label and icon are shown
                // instead of looking up that name as a package.
                if (this.lockedPackage.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {
                    this.targetPackage = this.appContext.getPackageName();
                } else {
                    this.targetPackage = this.lockedPackage;
                }
                try {
                    // An empty package name skips all of this, including enabling the keys and
                    // starting fingerprint.
                    if (this.targetPackage.length() > 0) {
                        ApplicationInfo info = this.appContext.getPackageManager().getApplicationInfo(this.targetPackage, 0);
                        String applicationName = this.appContext.getPackageManager().getApplicationLabel(info).toString();
                        this.appNameView.setText(applicationName);
                        Drawable appIcon = this.appContext.getPackageManager().getApplicationIcon(this.targetPackage);
                        this.appIconView.setImageDrawable(appIcon);
                        // With the mask on, the keys stay disabled until
                        // authCallback.onMaskDismissed enables them again and starts fingerprint
                        // listening.
                        if (AppUtils.isMaskEnabled(this.appContext)) {
                            setKeysEnabled(false);
                            if (this.magicView == null) {
                                this.magicView = new MagicViewClass(this.appContext, this.mainFrame, this.authCallback);
                            }
                            this.magicView.showMask();
                            this.magicView.showStoppedMessage(applicationName);
                            this.magicView.resetScanner();
                        } else {
                            if (this.magicView != null) {
                                this.magicView.hideMask();
                            }
                            // Fingerprint listening starts only when the hardware preference and
                            // the user preference are both true.
                            if (AppUtils.getBooleanPref(this.appContext, PreferenceKeys.fingerPrintAvailableKey, false) && AppUtils.getBooleanPref(this.appContext, PreferenceKeys.fingerPrintKey, false)) {
                                AppUtils.startFingerprintListening(this.lockService, this.appContext, this.fingerPrintListener);
                            }
                            setKeysEnabled(true);
                        }
                        // Visibility depends only on the user preference, so the indicator can
                        // show while listening was never started.
                        if (AppUtils.getBooleanPref(this.appContext, PreferenceKeys.fingerPrintKey, false)) {
                            this.fingerPrintView.setVisibility(View.VISIBLE);
                            ErrorLogger.logError("true", "true");
                        } else {
                            this.fingerPrintView.setVisibility(View.GONE);
                            ErrorLogger.logError("false", "false");
                        }
                        if (this.appContext != null) {
                            // A non-null random background replaces the custom or theme background
                            // that bindViews set.
                            BitmapDrawable randomBackground = AppUtils.getRandomBackDrawable(this.appContext);
                            if (randomBackground != null) {
                                Bitmap bitmap = randomBackground.getBitmap();
                                if (bitmap != null) {
                                    Bitmap croppedBitmap = AppUtils.centerCropBitmap(bitmap);
                                    this.backgroundImage.setImageBitmap(croppedBitmap);
                                }
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Handles a successful unlock by hiding the lock screen and navigating based on context.
     */
    private void onUnlockSuccess() {
        // Three outcomes. In overlay mode the lock hides and the package is marked temporarily
        // unlocked after 250 ms. From the dashboard the dashboard opens on a cleared task.
        // Otherwise the clear-data screen opens and the manage screen finishes.
        if (this.lockService != null) {
            // maybeShowInterstitial is called before the delayed hide, so it runs while the lock
            // is still on screen.
            lockService.maybeShowInterstitial(appContext);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    AppLockService.hidePinLock();
                    // markTempUnlock is given lockedPackage, not targetPackage, so the
                    // device-admin case records the original name.
                    lockService.markTempUnlock(lockedPackage);
                }
            }, 250);


        } else if (this.fromDashboard) {
            Intent intent = new Intent(appContext, DashboardActivity.class);
            // The "theme" extra is forwarded only if the intent passed through setIntent carried
            // it.
            if (launchIntent.hasExtra("theme"))
                intent.putExtra("theme", "theme");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
        } else if (this.lockService == null && !fromDashboard) {
            Intent clearIntent = new Intent(appContext, ClearDataActivity.class);
            clearIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(clearIntent);
            this.manageActivity.finishScreen();
            // reset is called here, but not in the other branches, where the counters carry over
            // until reset is called from elsewhere.
            reset();
        }
    }

    /**
     * The count keeps growing across wrong PINs until reset. intruderCaptured allows at most one
     * camera capture per reset cycle.
     */
    private int wrongAttemptCount = 0;
    private boolean intruderCaptured = false;

    /**
     * Counts a wrong PIN attempt and, once the allowed attempts are used up,
     * captures an intruder photo and/or locks the intruder out.
     */
    private void onWrongAttempt() {
        // The threshold comes from a string preference, default "3", parsed on each check. With 3,
        // the first two wrong PINs only count. The third reaches 3 <= 3 and triggers a capture
        // and, if enabled, the lockout. Later wrong PINs trigger the lockout again but no second
        // capture.
        wrongAttemptCount++;
        ErrorLogger.logError("Default_Wrong_Attempt", "Default_Wrong_Attempt " + AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3") + " WrongAttempt " + wrongAttemptCount);

        // With capture on and an intruder photo added, capture and lockout both apply once the
        // threshold is reached, whatever the snooper setting.
        if (AppUtils.getStringPref(appContext, PreferenceKeys.photoCaptureIntrudersOnOffKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)

                && AppUtils.getStringPref(appContext, PreferenceKeys.isIntruderPhotoAddedKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
            if (!intruderCaptured) {
                if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                    intruderCaptured = true;
                    CameraCapture cameraCapture = new CameraCapture(appContext);
                    cameraCapture.startCapture(targetPackage);
                }
            }


            if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                onIntruderLockout();
            }
        } else if (AppUtils.getStringPref(appContext, PreferenceKeys.photoCaptureIntrudersOnOffKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
            if (!intruderCaptured) {
                if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                    intruderCaptured = true;
                    CameraCapture cameraCapture = new CameraCapture(appContext);
                    cameraCapture.startCapture(targetPackage);
                }
            }
        } else if (AppUtils.getStringPref(appContext, PreferenceKeys.foolSnooperOnOffKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
            if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttemptCount) {
                onIntruderLockout();
            }
        }
    }

    /**
     * Sends the user to the home screen, hides the lock and shows the fool view.
     */
    private void onIntruderLockout() {
        // Sends the user home and, in overlay mode, hides the lock at once, unlike goHome's 250 ms
        // delay. It then constructs the FoolView with "-1".
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(startMain);

        if (lockService != null) {
            AppLockService.hidePinLock();
        }
        new FoolView(appContext, "-1");
    }


    /**
     * Must be called before an unlock from the dashboard, since that path reads launchIntent.
     */
    public void setIntent(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

    /**
     * Rebinds the view to another package without re-inflating or reloading theme images. The
     * attempt count and the capture flag are not cleared here; reset does that.
     */
    public void refresh(AppLockService service, String packageName, Context context, boolean fromDashboard, ManageSpaceActivity manageActivity) {
        this.lockService = service;
        this.fromDashboard = fromDashboard;
        this.lockedPackage = packageName;
        this.manageActivity = manageActivity;
        loadAppInfo();
    }

    /**
     * Reads the stored background-change flag with false as the default; it does not inspect the
     * view itself.
     */
    public boolean isBackgroundChanged() {
        return AppUtils.getBooleanPref(appContext, PreferenceKeys.backgroundThemeChangePerfectKey, false);
    }

    /**
     * Links the mask to the keypad. Dismissing the mask enables the keys and starts fingerprint
     * under the same two preferences as loadAppInfo; confirming the crash sends the user home.
     */
    private MagicMaskCallback authCallback = new MagicMaskCallback() {
        @Override
        public void onMaskDismissed() {
            if (AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintAvailableKey, false) && AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintKey, false)) {
                AppUtils.startFingerprintListening(lockService, appContext, fingerPrintListener);
            }

            setKeysEnabled(true);
        }

        @Override
        public void onCrashConfirmed() {
            goHome();
        }
    };
    /**
     * Each digit listener forwards a fixed one-character string, which becomes a dot tag and part
     * of the four-character PIN compared in onDigitPressed.
     */
    View.OnClickListener digit1Listener = new OnClickListener() {
        public void onClick(View v) {
            PinLockView.this.onDigitPressed("1");
        }
    };
    View.OnClickListener digit2Listener = new OnClickListener() {
        public void onClick(View v) {
            PinLockView.this.onDigitPressed("2");
        }
    };
    View.OnClickListener digit3Listener = new OnClickListener() {
        public void onClick(View v) {
            PinLockView.this.onDigitPressed("3");
        }
    };
    View.OnClickListener digit4Listener = new OnClickListener() {
        public void onClick(View v) {
            PinLockView.this.onDigitPressed("4");
        }
    };
    View.OnClickListener digit5Listener = new OnClickListener() {
        public void onClick(View v) {
            PinLockView.this.onDigitPressed("5");
        }
    };
    View.OnClickListener digit6Listener = new OnClickListener() {
        public void onClick(View v) {
            PinLockView.this.onDigitPressed("6");
        }
    };
    View.OnClickListener digit7Listener = new OnClickListener() {
        public void onClick(View v) {
            PinLockView.this.onDigitPressed("7");
        }
    };
    View.OnClickListener digit8Listener = new OnClickListener() {
        public void onClick(View v) {
            PinLockView.this.onDigitPressed("8");
        }
    };
    View.OnClickListener digit9Listener = new OnClickListener() {
        public void onClick(View v) {
            PinLockView.this.onDigitPressed("9");
        }
    };
    View.OnClickListener digit0Listener = new OnClickListener() {
        public void onClick(View v) {
            PinLockView.this.onDigitPressed("0");
        }
    };
    /**
     * Removes only the most recently entered digit by scanning from dot 4 back to dot 1, and does
     * nothing when all four are empty. For example, with "1", "9" and "8" entered, it clears dot 3
     * and leaves "19".
     */
    View.OnClickListener clearClickListener = new OnClickListener() {
        public void onClick(View view) {
            // Uses the same vibration rule as a digit press, so feedback matches for all keys.
            if (AppUtils.getStringPref(appContext, PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne).equals(DefaultValues.stringOne)) {
                vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
            }
            if (pinDot4View.getTag() != null) {
                pinDot4View.setTag(null);
                setDot4Empty();
            } else if (pinDot3View.getTag() != null) {
                pinDot3View.setTag(null);
                setDot3Empty();
            } else if (pinDot2View.getTag() != null) {
                pinDot2View.setTag(null);
                setDot2Empty();
            } else if (pinDot1View.getTag() != null) {
                pinDot1View.setTag(null);
                setDot1Empty();
            }
        }
    };
    /**
     * Fingerprint results drive the indicator's state. A recognised finger unlocks through the
     * same onUnlockSuccess path as a correct PIN.
     */
    private FingerprintCallback fingerPrintListener = new FingerprintCallback() {
        @Override
        public void onNotRecognised() {
            fingerPrintView.setState(2);
        }

        @Override
        public void onError(int errorCode, CharSequence errString) {
            // Only error code 7 changes the indicator; all other error codes are ignored.
            if (errorCode == 7)
                fingerPrintView.setState(3);
        }

        @Override
        public void onRecognised() {
            fingerPrintView.setState(1);
            onUnlockSuccess();
        }

        @Override
        public void onUnavailable() {
            // If fingerprint cannot be used, the indicator is hidden even though the preference
            // said to show it.
            fingerPrintView.setVisibility(View.GONE);
        }
    };

    /**
     * Returns an empty string when no installed theme is in use.
     */
    public String getThemePackage() {
        return this.themePackage;
    }

    /**
     * For the device-admin screen, the lock preference is first stored as false. Any exception is
     * caught and printed, so a failure here never reaches the caller.
     */
    public void reset() {
        try {
            if (this.lockedPackage.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {
                AppUtils.savePreference(this.appContext, PreferenceKeys.lockKey, DefaultValues.stringFalse);
            }

            // Clearing both counters starts a new intruder cycle: the next threshold crossing
            // captures a photo again.
            this.wrongAttemptCount = 0;
            this.intruderCaptured = false;
            resetInput();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds nothing beyond the superclass; no listeners or handler messages are cancelled on
     * detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Only the release of the back key is consumed, and it goes home instead of dismissing the
     * lock. The back press and all other keys pass to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ErrorLogger.logError("getKeyCode", "getKeyCode " + event.getKeyCode());
        ErrorLogger.logError("getAction", "getAction " + event.getAction());
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            goHome();
            return true;
        }
        return super.dispatchKeyEvent(event);

    }
}
