/*
 * Runs a PIN change screen in two stages: the user first types the stored four-digit PIN, then
 * types a new PIN twice, and a matching new PIN is written to preferences before the screen
 * closes. Each digit tap goes through enterDigit, which fills the four dot views in order and
 * keeps each digit in that view's tag, so the tags are the only record of the entry in progress.
 * When the fourth tag is filled, the joined tags are compared with savedPin or firstPin, depending
 * on firstPinEntered. After a mismatch the keypad is disabled, and a delayed message to the
 * main-thread handler resets the dots and re-enables the keys one second later. onCreate sets the
 * layout and then calls initViews, which reads the saved PIN and theme, wires the listeners and
 * loads every drawable used for the dots and keys.
 */
package com.ixnotix.applock;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;

/**
 * getActivity() is not declared here, so it comes from BaseActivity or one of its ancestors; it is
 * the context passed to every AppUtils call below.
 */
public class ChangePinActivity extends BaseActivity {
    private FrameLayout mainLayout;
    private ImageView backgroundView, digit0View, digit1View,digit2View, digit3View, digit4View, digit5View, digit6View;
    private ImageView digit7View, digit8View, digit9View, clearView, forgotPasswordView;
    /**
     * The four dots also store the input: a null tag is an empty slot, and a set tag holds one
     * digit as a String.
     */
    private ImageView pinDot1, pinDot2, pinDot3, pinDot4;
    private TextView messageText;
    private LinearLayout inputLayout; // Reference to the input layout

    /**
     * Shared dot images, loaded only when useSharedInputImages is true; in per-dot mode they stay
     * null.
     */
    private Drawable onDrawable = null;
    private Drawable offDrawable = null;
    private Drawable wrongDrawable = null;
    /**
     * firstPin stays empty until the first new PIN is typed, and its zero length is what tells
     * enterDigit that the next four digits are that first entry; savedPin is read from preferences
     * in initViews.
     */
    private String firstPin = "", savedPin = "";
    /**
     * False while the current PIN is being checked; set true once it matches, and nothing in this
     * class sets it back to false.
     */
    private boolean firstPinEntered = false;
    /**
     * Created in initViews; it must exist before the first mismatch, because both error paths post
     * a what == 3 message to it.
     */
    private Handler handler;
    /**
     * Stays empty unless a saved theme package is found and installed; empty means every image is
     * read from the app's own package.
     */
    private String themePackage = "";

    /*Input*/
    private Drawable input1OnDrawable = null;
    /**
     * Per-dot images for the on, off and error states, loaded only when useSharedInputImages is
     * false.
     */
    private Drawable input1OffDrawable = null;
    private Drawable input1ErrorDrawable = null;
    private Drawable input2OnDrawable = null;
    private Drawable input2OffDrawable = null;
    private Drawable input2ErrorDrawable = null;
    private Drawable input3OnDrawable = null;
    private Drawable input3OffDrawable = null;
    private Drawable input3ErrorDrawable = null;
    private Drawable input4OnDrawable = null;
    private Drawable input4OffDrawable = null;
    private Drawable input4ErrorDrawable = null;
    /**
     * Set again in loadThemeDrawables from whether pin_input_on resolves in the chosen package,
     * before any dot image is loaded or drawn.
     */
    private boolean useSharedInputImages = true;

    /**
     * The ten digit listeners differ only in the one-character string they pass to enterDigit.
     */
    OnClickListener digit1Listener = new OnClickListener() {
        public void onClick(View view) {
            enterDigit("1");
        }
    };

    OnClickListener digit2Listener = new OnClickListener() {
        public void onClick(View view) {
            enterDigit("2");
        }
    };

    OnClickListener digit3Listener = new OnClickListener() {
        public void onClick(View view) {
            enterDigit("3");
        }
    };

    OnClickListener digit4Listener = new OnClickListener() {
        public void onClick(View view) {
            enterDigit("4");
        }
    };

    OnClickListener digit5Listener = new OnClickListener() {
        public void onClick(View view) {
            enterDigit("5");
        }
    };

    OnClickListener digit6Listener = new OnClickListener() {
        public void onClick(View view) {
            enterDigit("6");
        }
    };

    OnClickListener digit7Listener = new OnClickListener() {
        public void onClick(View view) {
            enterDigit("7");
        }
    };

    OnClickListener digit8Listener = new OnClickListener() {
        public void onClick(View view) {
            enterDigit("8");
        }
    };

    OnClickListener digit9Listener = new OnClickListener() {
        public void onClick(View view) {
            enterDigit("9");
        }
    };

    OnClickListener digit0Listener = new OnClickListener() {
        public void onClick(View view) {
            enterDigit("0");
        }
    };

    /**
     * Removes the most recent digit by checking slots from dot 4 down to dot 1. For example, after
     * typing 7 and 3, dots 4 and 3 are empty, so dot 2 (holding 3) is cleared. When all four slots
     * are empty, the tap does nothing.
     */
    OnClickListener clearListener = new OnClickListener() {
        public void onClick(View view) {
            if (pinDot4.getTag() != null) {
                pinDot4.setTag(null);
                unhighlightDot4();
            } else if (pinDot3.getTag() != null) {
                pinDot3.setTag(null);
                unhighlightDot3();
            } else if (pinDot2.getTag() != null) {
                pinDot2.setTag(null);
                unhighlightDot2();
            } else if (pinDot1.getTag() != null) {
                pinDot1.setTag(null);
                unhighlightDot1();
            }
        }
    };

    /**
     * Puts the digit into the first empty slot from dot 1 to dot 4 and checks the full PIN only
     * when dot 4 is filled. If all four tags are already set, the tap matches no branch and does
     * nothing. That happens after a successful save, where the tags are left filled and the keypad
     * is disabled.
     */
    private void enterDigit(String digit) {
        if (pinDot1.getTag() == null) {
            // The tag holds a String. Later the tags are joined by string concatenation, so tags
            // "1", "2", "3", "4" give "1234".
            pinDot1.setTag("" + digit);
            highlightDot1();
        } else if (pinDot2.getTag() == null) {
            pinDot2.setTag("" + digit);
            highlightDot2();
        } else if (pinDot3.getTag() == null) {
            pinDot3.setTag("" + digit);
            highlightDot3();
        } else if (pinDot4.getTag() == null) {
            pinDot4.setTag("" + digit);
            highlightDot4();

            // First stage: the full entry must equal the PIN stored in preferences before a new
            // one may be set.
            if (!firstPinEntered) {
                // When no PIN was stored, savedPin is the empty string, so no four-digit entry can
                // match it and every attempt takes this path.
                if (!savedPin.equals("" + pinDot1.getTag() + pinDot2.getTag() + pinDot3.getTag() + pinDot4.getTag())) {
                    showMessage(getString(R.string.wrong_pin));
                    pinDot1.setTag(null);
                    pinDot2.setTag(null);
                    pinDot3.setTag(null);
                    pinDot4.setTag(null);
                    // The tags are cleared before the error images are shown, so the entry is
                    // already empty while the dots still show the error state.
                    showErrorDots();
                    // Keys stay disabled until the handler gets what == 3 after 1000 ms and calls
                    // resetPinDots and setKeypadEnabled(true); the value 3 must match the check in
                    // the handler.
                    setKeypadEnabled(false);
                    Message message = new Message();
                    message.what = 3;
                    handler.sendMessageDelayed(message, 1000L);
                } else if (savedPin.equals("" + pinDot1.getTag() + pinDot2.getTag() + pinDot3.getTag() + pinDot4.getTag())) {
                    showMessage(getString(R.string.set_new_pin));
                    pinDot1.setTag(null);
                    pinDot2.setTag(null);
                    pinDot3.setTag(null);
                    pinDot4.setTag(null);
                    resetPinDots();
                    setKeypadEnabled(true);
                    firstPinEntered = true;
                }
            } else {
                // An empty firstPin means this is the first new entry. For example, typing 5, 8,
                // 0, 2 stores "5802", clears the slots and asks for confirmation.
                if (firstPin.length() == 0) {
                    this.firstPin = "" + pinDot1.getTag() + pinDot2.getTag() + pinDot3.getTag() + pinDot4.getTag();
                    pinDot1.setTag(null);
                    pinDot2.setTag(null);
                    pinDot3.setTag(null);
                    pinDot4.setTag(null);
                    resetPinDots();
                    setKeypadEnabled(true);
                    showMessage(getString(R.string.confirm_pin));
                } else if (!firstPin.equals("" + pinDot1.getTag() + pinDot2.getTag() + pinDot3.getTag() + pinDot4.getTag())) {
                    showMessage(getString(R.string.pin_not_match));
                    pinDot1.setTag(null);
                    pinDot2.setTag(null);
                    pinDot3.setTag(null);
                    pinDot4.setTag(null);
                    showErrorDots();
                    setKeypadEnabled(false);
                    Message message = new Message();
                    message.what = 3;
                    handler.sendMessageDelayed(message, 1000L);
                } else {
                    // Confirmation matched: the PIN is saved, input is blocked, and the activity
                    // finishes 500 ms later. The tags stay filled, so enterDigit ignores any
                    // further taps.
                    showMessage(getString(R.string.pin_Set_success));
                    String pin = "" + pinDot1.getTag() + pinDot2.getTag() + pinDot3.getTag() + pinDot4.getTag();
                    // Written under the same key initViews reads savedPin from, so the next time
                    // this screen opens, the new PIN is the one checked in the first stage.
                    AppUtils.savePreference(getActivity(), PreferenceKeys.pinLockStringKey, pin);
                    setKeypadEnabled(false);
                    // This Handler is created on the thread running the click callback, which is
                    // the main thread, so finish() runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500L);
                }
            }
        }
    }

    /**
     * All prompts and errors share this single text view, so each message replaces the one before
     * it.
     */
    private void showMessage(String message) {
        messageText.setText(message);
    }

    /**
     * Enables or disables all ten digit keys and the clear key together; the forgot-password view
     * is not touched. A disabled view gets no clicks, which blocks input during the one-second
     * error display and after a successful save.
     */
    private void setKeypadEnabled(boolean visible) {
        digit0View.setEnabled(visible);
        digit1View.setEnabled(visible);
        digit2View.setEnabled(visible);
        digit3View.setEnabled(visible);
        digit4View.setEnabled(visible);
        digit5View.setEnabled(visible);
        digit6View.setEnabled(visible);
        digit7View.setEnabled(visible);
        digit8View.setEnabled(visible);
        digit9View.setEnabled(visible);
        clearView.setEnabled(visible);
    }

    /**
     * Order matters here: the views and savedPin are set up before any input can arrive, the
     * handler is created before a mismatch can post to it, and themePackage is set before the
     * background code and loadThemeDrawables read it. loadThemeDrawables runs last because its
     * resetPinDots call needs the dot views found above.
     */
    private void initViews() {
        // loadThemeDrawables sets this layout's background, so it must be found first.
        inputLayout = findViewById(R.id.lnrinputbg);

        this.backgroundView = (ImageView) findViewById(R.id.imgview);

        AppHelper.trackOnce(getActivity(), getString(R.string.Change_PIN));

        this.forgotPasswordView = (ImageView) findViewById(R.id.imgforgotpassword);

        mainLayout = findViewById(R.id.lnrmain);

        // Defaults to the empty string when no PIN has been saved.
        this.savedPin = AppUtils.getStringPref(getActivity(), PreferenceKeys.pinLockStringKey, "");

        this.messageText = (TextView) findViewById(R.id.txt_pin_msg);

        // These must be found before loadThemeDrawables calls resetPinDots and before any listener
        // can call enterDigit.
        this.pinDot1 = (ImageView) findViewById(R.id.imgcorrect1);
        this.pinDot2 = (ImageView) findViewById(R.id.imgcorrect2);
        this.pinDot3 = (ImageView) findViewById(R.id.imgcorrect3);
        this.pinDot4 = (ImageView) findViewById(R.id.imgcorrect4);

        this.digit1View = (ImageView) findViewById(R.id.imgnum1);
        this.digit1View.setOnClickListener(this.digit1Listener);

        this.digit2View = (ImageView) findViewById(R.id.imgnum2);
        this.digit2View.setOnClickListener(this.digit2Listener);

        this.digit3View = (ImageView) findViewById(R.id.imgnum3);
        this.digit3View.setOnClickListener(this.digit3Listener);

        this.digit4View = (ImageView) findViewById(R.id.imgnum4);
        this.digit4View.setOnClickListener(this.digit4Listener);

        this.digit5View = (ImageView) findViewById(R.id.imgnum5);
        this.digit5View.setOnClickListener(this.digit5Listener);

        this.digit6View = (ImageView) findViewById(R.id.imgnum6);
        this.digit6View.setOnClickListener(this.digit6Listener);

        this.digit7View = (ImageView) findViewById(R.id.imgnum7);
        this.digit7View.setOnClickListener(this.digit7Listener);

        this.digit8View = (ImageView) findViewById(R.id.imgnum8);
        this.digit8View.setOnClickListener(this.digit8Listener);

        this.digit9View = (ImageView) findViewById(R.id.imgnum9);
        this.digit9View.setOnClickListener(this.digit9Listener);

        this.digit0View = (ImageView) findViewById(R.id.imgnum0);
        this.digit0View.setOnClickListener(this.digit0Listener);

        this.clearView = (ImageView) findViewById(R.id.imgnumclear);
        this.clearView.setOnClickListener(this.clearListener);

        // Bound to the main looper, so the delayed reset touches views on the UI thread. Only what
        // == 3 is handled, and both mismatch branches in enterDigit send that value.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 3) {
                    resetPinDots();
                    setKeypadEnabled(true);
                }
            }
        };

        // themePackage is set only when a theme is saved and its package is installed; otherwise
        // it stays empty and the app's own images are used.
        if (!AppUtils.isSavedThemeEmpty(getActivity())) {
            // Check if the saved theme package is installed
            if (AppUtils.isPackageInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity()))) {
                themePackage = AppUtils.getSavedThemePackage(getActivity());
            }
        }

        // A custom background image comes before the theme. When one exists, the theme's
        // pattern_bg is not applied, although the theme still supplies the keypad and dot images.
        BitmapDrawable customBackground = AppUtils.getCustomBackgroundDrawable(getActivity());
        if (customBackground != null) {
            // Use the custom background image
            Bitmap bitmap = customBackground.getBitmap();
            if (bitmap != null) {
                // Crop the bitmap before showing it
                bitmap = AppUtils.centerCropBitmap(bitmap);
                backgroundView.setImageBitmap(bitmap);
            }
        } else {
            // Reached only when the earlier check found the saved theme installed, so reading it
            // again gives the same package name.
            if (themePackage.length() > 0) {
                themePackage = AppUtils.getSavedThemePackage(getActivity());
                ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName " + themePackage);

                if (mainLayout != null) {
                    BitmapDrawable background = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(), themePackage, "pattern_bg");
                    if (background != null) {
                        // View.setBackground exists only from API 16 (Jelly Bean); older devices
                        // use setBackgroundDrawable. The same split is repeated wherever a
                        // background is set in this class.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mainLayout.setBackground(background);
                        } else {
                            mainLayout.setBackgroundDrawable(background);
                        }
                    }
                } else {
                    ErrorLogger.logError("imgview", "imgview null");
                }
            } else {
                // Logged when no installed theme was found and no custom background exists; the
                // layout's own background stays in place.
                ErrorLogger.logError("Default Theme", "Default Theme");
            }
        }

        // The first prompt asks for the current PIN, which matches firstPinEntered starting as
        // false.
        this.showMessage(this.getString(R.string.enter_current_pin));

        // Load theme drawables from external package or use defaults
        loadThemeDrawables();
    }

    /**
     * Chooses one source package (themePackage when set, else the app's own package). It then uses
     * that package to pick the dot image mode, set the input and forgot-password backgrounds, load
     * the dot images, reset the dots, and build pressed and normal images for each key.
     */
    private void loadThemeDrawables() {
        // First determine if we should use shared input images or state-specific images
        if (themePackage.length() > 0) {
            // The mode depends only on pin_input_on. A package that has it uses the three shared
            // images; one without it is read for the per-dot names pin_input1_on through
            // pin_input4_error.
            if (AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input_on") != null) {
                useSharedInputImages = true;
            } else {
                useSharedInputImages = false;
            }
        } else {
            if (AppUtils.getPackageDrawable(getActivity(), getPackageName(), "pin_input_on") != null) {
                useSharedInputImages = true;
            } else {
                useSharedInputImages = false;
            }
        }

        // Set input layout background from the theme package or the app
        if (themePackage.length() > 0) {
            // Load from external theme package
            BitmapDrawable inputBg = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(), themePackage, "bg_input");
            if (inputBg != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    inputLayout.setBackground(inputBg);
                } else {
                    inputLayout.setBackgroundDrawable(inputBg);
                }
            }
        } else {
            // Load from app's own resources
            BitmapDrawable inputBg = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(), getPackageName(), "bg_input");
            if (inputBg != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    inputLayout.setBackground(inputBg);
                } else {
                    inputLayout.setBackgroundDrawable(inputBg);
                }
            }
        }

        // Load all the pin input drawables based on determined theme mode
        if (themePackage.length() > 0) {
            // Load from external theme package
            if (useSharedInputImages) {
                // Any of the three that is missing stays null. The highlight, unhighlight, reset
                // and error methods then skip that change, and the dots keep their current
                // background.
                this.onDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input_on");
                this.offDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input_off");
                this.wrongDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input_wrong");
            } else {
                // Load state-specific images for each input
                this.input1OnDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input1_on");
                this.input1OffDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input1_off");
                this.input1ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input1_error");

                this.input2OnDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input2_on");
                this.input2OffDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input2_off");
                this.input2ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input2_error");

                this.input3OnDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input3_on");
                this.input3OffDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input3_off");
                this.input3ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input3_error");

                this.input4OnDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input4_on");
                this.input4OffDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input4_off");
                this.input4ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input4_error");
            }
        } else {
            // Load from app's own resources
            if (useSharedInputImages) {
                this.onDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input_on");
                this.offDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input_off");
                this.wrongDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input_wrong");
            } else {
                // Load state-specific images for each input
                this.input1OnDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input1_on");
                this.input1OffDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input1_off");
                this.input1ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input1_error");

                this.input2OnDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input2_on");
                this.input2OffDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input2_off");
                this.input2ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input2_error");

                this.input3OnDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input3_on");
                this.input3OffDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input3_off");
                this.input3ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input3_error");

                this.input4OnDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input4_on");
                this.input4OffDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input4_off");
                this.input4ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_input4_error");
            }
        }

        // Set forgot password icon from the theme package or the app
        if (themePackage.length() > 0) {
            // Uses the image named more as the forgot-password view's background, but only when it
            // resolves.
            BitmapDrawable forgotPasswordBackgroundDrawable =
                    (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(),
                            themePackage, "more");
            if (forgotPasswordBackgroundDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    forgotPasswordView.setBackground(forgotPasswordBackgroundDrawable);
                } else {
                    forgotPasswordView.setBackgroundDrawable(forgotPasswordBackgroundDrawable);
                }
            }
        } else {
            BitmapDrawable forgotPasswordBackgroundDrawable =
                    (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(),
                            getActivity().getPackageName(), "more");
            if (forgotPasswordBackgroundDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    forgotPasswordView.setBackground(forgotPasswordBackgroundDrawable);
                } else {
                    forgotPasswordView.setBackgroundDrawable(forgotPasswordBackgroundDrawable);
                }
            }
        }

        // Called after the dot images are loaded, so all four dots start in the off state drawn
        // from the chosen package.
        this.resetPinDots();

        // StateListDrawable uses the first entry whose states match. The empty state array matches
        // every state, so the pressed entry must be added before it or it would never be shown.
        // The same order is kept for every key below.
        StateListDrawable digit1Image = new StateListDrawable();
        if (themePackage.length() > 0) {
            digit1Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin1_on"));
            digit1Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin1_off"));
        } else {
            digit1Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin1_on"));
            digit1Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin1_off"));
        }
        this.digit1View.setImageDrawable(digit1Image);

        // Same pressed and normal pair as digit 1, read from the pin2_on and pin2_off names.
        StateListDrawable digit2Image = new StateListDrawable();
        if (themePackage.length() > 0) {
            digit2Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin2_on"));
            digit2Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin2_off"));
        } else {
            digit2Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin2_on"));
            digit2Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin2_off"));
        }
        this.digit2View.setImageDrawable(digit2Image);

        // Same pattern for digit 3.
        StateListDrawable digit3Image = new StateListDrawable();
        if (themePackage.length() > 0) {
            digit3Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin3_on"));
            digit3Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin3_off"));
        } else {
            digit3Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin3_on"));
            digit3Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin3_off"));
        }
        this.digit3View.setImageDrawable(digit3Image);

        // Same pattern for digit 4.
        StateListDrawable digit4Image = new StateListDrawable();
        if (themePackage.length() > 0) {
            digit4Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin4_on"));
            digit4Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin4_off"));
        } else {
            digit4Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin4_on"));
            digit4Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin4_off"));
        }
        this.digit4View.setImageDrawable(digit4Image);

        // Same pattern for digit 5.
        StateListDrawable digit5Image = new StateListDrawable();
        if (themePackage.length() > 0) {
            digit5Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin5_on"));
            digit5Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin5_off"));
        } else {
            digit5Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin5_on"));
            digit5Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin5_off"));
        }
        this.digit5View.setImageDrawable(digit5Image);

        // Same pattern for digit 6.
        StateListDrawable digit6Image = new StateListDrawable();
        if (themePackage.length() > 0) {
            digit6Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin6_on"));
            digit6Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin6_off"));
        } else {
            digit6Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin6_on"));
            digit6Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin6_off"));
        }
        this.digit6View.setImageDrawable(digit6Image);

        // Same pattern for digit 7.
        StateListDrawable digit7Image = new StateListDrawable();
        if (themePackage.length() > 0) {
            digit7Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin7_on"));
            digit7Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin7_off"));
        } else {
            digit7Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin7_on"));
            digit7Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin7_off"));
        }
        this.digit7View.setImageDrawable(digit7Image);

        // Same pattern for digit 8.
        StateListDrawable digit8Image = new StateListDrawable();
        if (themePackage.length() > 0) {
            digit8Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin8_on"));
            digit8Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin8_off"));
        } else {
            digit8Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin8_on"));
            digit8Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin8_off"));
        }
        this.digit8View.setImageDrawable(digit8Image);

        // Same pattern for digit 9.
        StateListDrawable digit9Image = new StateListDrawable();
        if (themePackage.length() > 0) {
            digit9Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin9_on"));
            digit9Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin9_off"));
        } else {
            digit9Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin9_on"));
            digit9Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin9_off"));
        }
        this.digit9View.setImageDrawable(digit9Image);

        // Same pattern for digit 0, which sits apart from 1 to 9 on the keypad layout but uses the
        // same naming.
        StateListDrawable digit0Image = new StateListDrawable();
        if (themePackage.length() > 0) {
            digit0Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin0_on"));
            digit0Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin0_off"));
        } else {
            digit0Image.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin0_on"));
            digit0Image.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin0_off"));
        }
        this.digit0View.setImageDrawable(digit0Image);

        // The clear key follows the same pattern, using the resource names pin_cancle_on and
        // pin_cancle_off as they stand.
        StateListDrawable clearButtonImage = new StateListDrawable();
        if (themePackage.length() > 0) {
            clearButtonImage.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_cancle_on"));
            clearButtonImage.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_cancle_off"));
        } else {
            clearButtonImage.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_cancle_on"));
            clearButtonImage.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_cancle_off"));
        }
        this.clearView.setImageDrawable(clearButtonImage);
    }

    /**
     * Puts all four dots back to their off image. In shared mode, a null offDrawable skips the
     * change entirely. In per-dot mode the images are set without a null check, and setting a null
     * background removes the dot's background.
     */
    private void resetPinDots() {
        if (useSharedInputImages) {
            // Use shared input images for reset state
            if (offDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot1.setBackground(offDrawable);
                    pinDot2.setBackground(offDrawable);
                    pinDot4.setBackground(offDrawable);
                    pinDot3.setBackground(offDrawable);
                } else {
                    pinDot1.setBackgroundDrawable(offDrawable);
                    pinDot2.setBackgroundDrawable(offDrawable);
                    pinDot3.setBackgroundDrawable(offDrawable);
                    pinDot4.setBackgroundDrawable(offDrawable);
                }
            }
        } else {
            // Use individual pin_input#_off images for each dot
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pinDot1.setBackground(input1OffDrawable);
                pinDot2.setBackground(input2OffDrawable);
                pinDot4.setBackground(input4OffDrawable);
                pinDot3.setBackground(input3OffDrawable);
            } else {
                pinDot1.setBackgroundDrawable(input1OffDrawable);
                pinDot2.setBackgroundDrawable(input2OffDrawable);
                pinDot3.setBackgroundDrawable(input3OffDrawable);
                pinDot4.setBackgroundDrawable(input4OffDrawable);
            }
        }
    }

    /**
     * Shows the error state on all four dots until the handler's reset runs. As in resetPinDots,
     * shared mode skips the change when wrongDrawable is null, while per-dot mode sets the images
     * even when they are null.
     */
    private void showErrorDots() {
        if (useSharedInputImages) {
            // Use shared input images for error state
            if (wrongDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot1.setBackground(wrongDrawable);
                    pinDot2.setBackground(wrongDrawable);
                    pinDot4.setBackground(wrongDrawable);
                    pinDot3.setBackground(wrongDrawable);
                } else {
                    pinDot1.setBackgroundDrawable(wrongDrawable);
                    pinDot2.setBackgroundDrawable(wrongDrawable);
                    pinDot3.setBackgroundDrawable(wrongDrawable);
                    pinDot4.setBackgroundDrawable(wrongDrawable);
                }
            }
        } else {
            // Use individual pin_input#_error images for each dot
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pinDot1.setBackground(input1ErrorDrawable);
                pinDot2.setBackground(input2ErrorDrawable);
                pinDot4.setBackground(input4ErrorDrawable);
                pinDot3.setBackground(input3ErrorDrawable);
            } else {
                pinDot1.setBackgroundDrawable(input1ErrorDrawable);
                pinDot2.setBackgroundDrawable(input2ErrorDrawable);
                pinDot3.setBackgroundDrawable(input3ErrorDrawable);
                pinDot4.setBackgroundDrawable(input4ErrorDrawable);
            }
        }
    }

    /**
     * Marks dot 1 as filled; called only from enterDigit after its tag is set. Unlike
     * resetPinDots, both modes check for null here, so a missing image leaves the dot's previous
     * background.
     */
    private void highlightDot1() {
        if (useSharedInputImages) {
            // Use shared input images for active state
            if (onDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot1.setBackground(onDrawable);
                } else {
                    pinDot1.setBackgroundDrawable(onDrawable);
                }
            }
        } else {
            // Use individual pin_input#_on images for each dot
            if (input1OnDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot1.setBackground(input1OnDrawable);
                } else {
                    pinDot1.setBackgroundDrawable(input1OnDrawable);
                }
            }
        }
    }

    /**
     * Called from clearListener after dot 1's tag is cleared, so the image shows the slot as empty
     * again.
     */
    private void unhighlightDot1() {
        if (useSharedInputImages) {
            // Use shared input images for inactive state
            if (offDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot1.setBackground(offDrawable);
                } else {
                    pinDot1.setBackgroundDrawable(offDrawable);
                }
            }
        } else {
            // Use individual pin_input#_off images for each dot
            if (input1OffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot1.setBackground(input1OffDrawable);
                } else {
                    pinDot1.setBackgroundDrawable(input1OffDrawable);
                }
            }
        }
    }

    /**
     * Same as highlightDot1, for the second slot.
     */
    private void highlightDot2() {
        if (useSharedInputImages) {
            // Use shared input images for active state
            if (onDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot2.setBackground(onDrawable);
                } else {
                    pinDot2.setBackgroundDrawable(onDrawable);
                }
            }
        } else {
            // Use individual pin_input#_on images for each dot
            if (input2OnDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot2.setBackground(input2OnDrawable);
                } else {
                    pinDot2.setBackgroundDrawable(input2OnDrawable);
                }
            }
        }
    }

    /**
     * Same as unhighlightDot1, for the second slot.
     */
    private void unhighlightDot2() {
        if (useSharedInputImages) {
            // Use shared input images for inactive state
            if (offDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot2.setBackground(offDrawable);
                } else {
                    pinDot2.setBackgroundDrawable(offDrawable);
                }
            }
        } else {
            // Use individual pin_input#_off images for each dot
            if (input2OffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot2.setBackground(input2OffDrawable);
                } else {
                    pinDot2.setBackgroundDrawable(input2OffDrawable);
                }
            }
        }
    }

    /**
     * Same as highlightDot1, for the third slot.
     */
    private void highlightDot3() {
        if (useSharedInputImages) {
            // Use shared input images for active state
            if (onDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot3.setBackground(onDrawable);
                } else {
                    pinDot3.setBackgroundDrawable(onDrawable);
                }
            }
        } else {
            // Use individual pin_input#_on images for each dot
            if (input3OnDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot3.setBackground(input3OnDrawable);
                } else {
                    pinDot3.setBackgroundDrawable(input3OnDrawable);
                }
            }
        }
    }

    /**
     * Same as unhighlightDot1, for the third slot.
     */
    private void unhighlightDot3() {
        if (useSharedInputImages) {
            // Use shared input images for inactive state
            if (offDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot3.setBackground(offDrawable);
                } else {
                    pinDot3.setBackgroundDrawable(offDrawable);
                }
            }
        } else {
            // Use individual pin_input#_off images for each dot
            if (input3OffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot3.setBackground(input3OffDrawable);
                } else {
                    pinDot3.setBackgroundDrawable(input3OffDrawable);
                }
            }
        }
    }

    /**
     * Highlights the fourth slot. enterDigit calls it before checking the PIN, so the full entry
     * shows briefly before the error or reset images replace it.
     */
    private void highlightDot4() {
        if (useSharedInputImages) {
            // Use shared input images for active state
            if (onDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot4.setBackground(onDrawable);
                } else {
                    pinDot4.setBackgroundDrawable(onDrawable);
                }
            }
        } else {
            // Use individual pin_input#_on images for each dot
            if (input4OnDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot4.setBackground(input4OnDrawable);
                } else {
                    pinDot4.setBackgroundDrawable(input4OnDrawable);
                }
            }
        }
    }

    /**
     * Same as unhighlightDot1, for the fourth slot; clearListener calls it first because dot 4
     * holds the newest digit.
     */
    private void unhighlightDot4() {
        if (useSharedInputImages) {
            // Use shared input images for inactive state
            if (offDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot4.setBackground(offDrawable);
                } else {
                    pinDot4.setBackgroundDrawable(offDrawable);
                }
            }
        } else {
            // Use individual pin_input#_off images for each dot
            if (input4OffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinDot4.setBackground(input4OffDrawable);
                } else {
                    pinDot4.setBackgroundDrawable(input4OffDrawable);
                }
            }
        }
    }

    /**
     * setContentView must come before initViews, because every findViewById call there needs the
     * inflated layout createpinactivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Plays zoom_enter as this screen's entry animation; 0 means no exit animation for the
        // screen below.
        this.overridePendingTransition(R.anim.zoom_enter, 0);

        this.setContentView(R.layout.createpinactivity);
        this.initViews();
    }
}
