/*
 * Lets the user choose a four-digit PIN by typing it twice on a themed keypad, then saves it as a
 * preference. Each entered digit is kept as the tag of one of four slot images: appendDigit fills
 * the first empty slot and the clear button empties the last filled one. The first full entry is
 * held in firstPin and the second is compared with it. A match saves the PIN and, after 500 ms,
 * either sends a broadcast and closes or opens the next screen. A mismatch shows error slots,
 * locks the keypad and posts a delayed message whose handler restarts from the first entry. Every
 * image is loaded from the saved theme package if it is installed, otherwise from the app's own
 * package, and the keypad must be built by onCreate and initViews before any click arrives.
 */
package com.ixnotix.applock;

import android.content.Intent;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;

/**
 * No state is read back from savedInstanceState, so a newly created instance always starts at the
 * first-entry stage with an empty firstPin and four empty slots.
 */
public class CreatePinActivity extends BaseActivity {

    /**
     * Keypad keys. Each one gets its click listener in initViews and a pressed/normal image in
     * loadThemeResources, and setKeypadEnabled switches them on and off as a group.
     */
    private ImageView digit6Image;
    private ImageView digit7Image;
    private ImageView forgotPasswordImage;
    private ImageView digit8Image;
    private ImageView digit9Image;
    private ImageView digit0Image;
    /**
     * Deletes the most recent digit; it is enabled and disabled together with the digit keys.
     */
    private ImageView clearButton;
    /**
     * Created on the main looper in initViews. It only acts on messages with what == 3, which
     * appendDigit posts after a mismatched confirmation.
     */
    private Handler handler;
    /**
     * Checked for null before the theme background is drawn; the image itself goes into
     * backgroundImage.
     */
    private FrameLayout mainLayout;
    /**
     * Prompt line; showMessage is the only writer.
     */
    private TextView messageText;
    /**
     * Entry buffer. A slot's tag is either null (empty) or a one-character digit String (filled).
     * The slots fill from 1 to 4 and empty from 4 to 1, so the filled slots always form a prefix.
     */
    private ImageView pinSlot1;
    private ImageView pinSlot2;
    private ImageView pinSlot3;
    private ImageView pinSlot4;
    private ImageView digit1Image;
    private ImageView digit2Image;
    private ImageView digit3Image;
    private ImageView digit4Image;
    private ImageView digit5Image;
    /**
     * Shared on/off/wrong backgrounds for all four slots. They are loaded only when pinInputOn is
     * true and stay null otherwise.
     */
    private Drawable onSlotDrawable = null;
    private Drawable offSlotDrawable = null;
    private Drawable wrongSlotDrawable = null;
    /**
     * Empty while the user is on the first entry; holds the four-digit string while waiting for
     * the confirmation. The handler resets it to empty after a mismatch.
     */
    private String firstPin = "";
    /**
     * An empty string means images come from this app's own package. Otherwise it names the
     * installed theme package whose drawables replace them.
     */
    private String themePackageName = "";
    /**
     * Full-screen background that receives the custom or theme bitmap, center-cropped.
     */
    private ImageView backgroundImage;
    /**
     * Per-slot backgrounds, one on/off/error set for each slot. They are loaded only when
     * pinInputOn is false, so each slot can have its own look.
     */
    private Drawable slot1OnDrawable = null;
    private Drawable slot1OffDrawable = null;
    private Drawable slot1ErrorDrawable = null;
    private Drawable slot2OnDrawable = null;
    private Drawable slot2OffDrawable = null;
    private Drawable slot2ErrorDrawable = null;
    private Drawable slot3OnDrawable = null;
    private Drawable slot3OffDrawable = null;
    private Drawable slot3ErrorDrawable = null;
    private Drawable slot4OnDrawable = null;
    private Drawable slot4OffDrawable = null;
    private Drawable slot4ErrorDrawable = null;
    /**
     * Chooses between the shared slot images (true) and the per-slot images (false).
     * loadThemeResources overwrites it depending on whether a pin_input_on drawable exists, so the
     * default value only holds until then.
     */
    private boolean pinInputOn = true;
    /**
     * Container behind the slots; it gets the bg_input image in loadThemeResources when one
     * exists.
     */
    private LinearLayout inputLayout;

    /**
     * All ten digit listeners have the same form and differ only in the digit they pass to
     * appendDigit, which decides which slot it goes into.
     */
    View.OnClickListener digit1Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appendDigit("1");
        }
    };

    View.OnClickListener digit2Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appendDigit("2");
        }
    };

    View.OnClickListener digit3Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appendDigit("3");
        }
    };

    View.OnClickListener digit4Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appendDigit("4");
        }
    };

    View.OnClickListener digit5Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appendDigit("5");
        }
    };

    View.OnClickListener digit6Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appendDigit("6");
        }
    };

    View.OnClickListener digit7Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appendDigit("7");
        }
    };

    View.OnClickListener digit8Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appendDigit("8");
        }
    };

    View.OnClickListener digit9Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appendDigit("9");
        }
    };

    View.OnClickListener digit0Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            appendDigit("0");
        }
    };

    /**
     * Undo works from the right. For example, with slots 1–3 filled and slot 4 empty, the first
     * branch is skipped, slot 3 is cleared and shown as off, and slots 1 and 2 keep their digits.
     * With all four slots empty, nothing happens.
     */
    View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Remove the last entered digit
            if (pinSlot4.getTag() != null) {
                pinSlot4.setTag(null);
                resetSlot4();
            } else if (pinSlot3.getTag() != null) {
                pinSlot3.setTag(null);
                resetSlot3();
            } else if (pinSlot2.getTag() != null) {
                pinSlot2.setTag(null);
                resetSlot2();
            } else if (pinSlot1.getTag() != null) {
                pinSlot1.setTag(null);
                resetSlot1();
            }
        }
    };

    /**
     * Places the digit in the first slot whose tag is null and shows that slot as on. Only filling
     * slot 4 triggers the PIN logic: the first full entry is stored, a second one is compared with
     * it. If all four slots are already filled (as after a match, before the screen changes), no
     * branch matches and the press is ignored.
     */
    private void appendDigit(String digit) {

        if (pinSlot1.getTag() == null) {

            // The tag is stored as a String so that joining the four tags later gives digit text,
            // for example "7".
            pinSlot1.setTag("" + digit);

            highlightSlot1();

        } else if (pinSlot2.getTag() == null) {

            pinSlot2.setTag("" + digit);

            highlightSlot2();

        } else if (pinSlot3.getTag() == null) {

            pinSlot3.setTag("" + digit);

            highlightSlot3();

        } else if (pinSlot4.getTag() == null) {

            // Reaching this branch means this press completes a four-digit entry.
            pinSlot4.setTag("" + digit);

            highlightSlot4();

            // All four digits entered
            if (this.firstPin.length() == 0) {

                // save first pin
                this.firstPin = "" + pinSlot1.getTag() + pinSlot2.getTag() + pinSlot3.getTag() + pinSlot4.getTag();

                // All tags are cleared so that the confirmation fills the slots again starting
                // from slot 1.
                pinSlot1.setTag(null);
                pinSlot2.setTag(null);
                pinSlot3.setTag(null);
                pinSlot4.setTag(null);

                // Returns every slot to the off look. Without this, the four slots would still
                // look filled while empty.
                resetSlotBackgrounds();

                // The keypad stays usable so the user can type the confirmation straight away.
                setKeypadEnabled(true);
                showMessage(getString(R.string.confirm_pin));

            } else if (this.firstPin.equals("" + pinSlot1.getTag() + pinSlot2.getTag() + pinSlot3.getTag()
                    + pinSlot4.getTag())) {
                // Users set the same pin on both the first and second tries. Pin created.
                showMessage(getString(R.string.pin_Set_success));
                // Stores the confirmed four-digit string under pinLockStringKey. The slots keep
                // their tags, so they still look filled while the success message shows.
                AppUtils.savePreference(getActivity(), PreferenceKeys.pinLockStringKey,
                        "" + pinSlot1.getTag() + pinSlot2.getTag() + pinSlot3.getTag()
                                + pinSlot4.getTag());
                // Locks the keypad during the 500 ms delay so that the clear button cannot empty
                // slots after the PIN has been saved.
                setKeypadEnabled(false);

                // Created on the click thread, so the runnable runs on the UI thread. The 500 ms
                // pause leaves the success message on screen before leaving.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // When the intent carries "apply", the screen reports the change with a
                        // broadcast that only receivers holding AppConfig.PERMISSION_APP_BROADCAST
                        // get, and then closes. Otherwise it continues the setup flow.
                        if (getIntent().hasExtra("apply")) {
                            sendBroadcast(new Intent("updatePinApplied"), AppConfig.PERMISSION_APP_BROADCAST);
                            finish();
                        } else {

                            // A non-empty saved email means that step is already done, so the user
                            // goes to the dashboard. An empty or missing value (default "") sends
                            // them to CreateSecurityEmailActivity first.
                            if (AppUtils.getStringPref(getApplicationContext(),
                                    PreferenceKeys.emailKey, "").length() > 0) {
                                Intent intent = new Intent(getActivity(),
                                        DashboardActivity.class);
                                startActivity(intent);
                                finish();
                                // Passing 0 for both animations switches off the transition
                                // animation for this hand-off.
                                overridePendingTransition(0, 0);
                            } else {
                                Intent intent = new Intent(getActivity(),
                                        CreateSecurityEmailActivity.class);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(0, 0);
                            }

                        }

                    }
                }, 500);
            } else {

                // Otherwise send the user back to try again
                showMessage(getString(R.string.pin_not_match));
                // firstPin is kept for now; the delayed what == 3 message clears it, so the user
                // restarts from the first entry and does not just retry the confirmation.
                pinSlot1.setTag(null);
                pinSlot2.setTag(null);
                pinSlot3.setTag(null);
                pinSlot4.setTag(null);

                // The slots show the wrong/error look during the one-second pause.
                showErrorBackgrounds();

                // Locks the keypad until the handler turns it back on, so no digit can land in a
                // slot while the error is showing.
                setKeypadEnabled(false);
                Message msg = new Message();
                // The value 3 is the only code the handler in initViews reacts to; any other value
                // would leave the keypad locked.
                msg.what = 3;
                handler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    private void showMessage(String msg) {
        messageText.setText(msg);

    }

    /**
     * Applies the same enabled state to the ten digit keys and the clear button. The
     * forgot-password image is not touched.
     */
    private void setKeypadEnabled(boolean b) {
        digit0Image.setEnabled(b);
        digit1Image.setEnabled(b);
        digit2Image.setEnabled(b);
        digit3Image.setEnabled(b);
        digit4Image.setEnabled(b);
        digit5Image.setEnabled(b);
        digit6Image.setEnabled(b);
        digit7Image.setEnabled(b);
        digit8Image.setEnabled(b);
        digit9Image.setEnabled(b);

        clearButton.setEnabled(b);
    }

    /**
     * Binds the views, wires the keypad, creates the handler, resolves the theme and background,
     * and finally loads the themed images. loadThemeResources must come last because it reads
     * themePackageName and draws into views bound here.
     */
    private void initViews() {

        inputLayout = (LinearLayout) findViewById(R.id.lnrinputbg);

        AppHelper.trackOnce(getActivity(), getString(R.string.Set_PIN));

        forgotPasswordImage = (ImageView) findViewById(R.id.imgforgotpassword);
        backgroundImage = (ImageView) findViewById(R.id.imgview);

        mainLayout = (FrameLayout) findViewById(R.id.lnrmain);

        messageText = (TextView) findViewById(R.id.txt_pin_msg);

        pinSlot1 = (ImageView) findViewById(R.id.imgcorrect1);
        pinSlot2 = (ImageView) findViewById(R.id.imgcorrect2);
        pinSlot3 = (ImageView) findViewById(R.id.imgcorrect3);
        pinSlot4 = (ImageView) findViewById(R.id.imgcorrect4);

        digit1Image = (ImageView) findViewById(R.id.imgnum1);
        digit1Image.setOnClickListener(digit1Listener);
        digit2Image = (ImageView) findViewById(R.id.imgnum2);
        digit2Image.setOnClickListener(digit2Listener);
        digit3Image = (ImageView) findViewById(R.id.imgnum3);
        digit3Image.setOnClickListener(digit3Listener);
        digit4Image = (ImageView) findViewById(R.id.imgnum4);
        digit4Image.setOnClickListener(digit4Listener);
        digit5Image = (ImageView) findViewById(R.id.imgnum5);
        digit5Image.setOnClickListener(digit5Listener);
        digit6Image = (ImageView) findViewById(R.id.imgnum6);
        digit6Image.setOnClickListener(digit6Listener);
        digit7Image = (ImageView) findViewById(R.id.imgnum7);
        digit7Image.setOnClickListener(digit7Listener);
        digit8Image = (ImageView) findViewById(R.id.imgnum8);
        digit8Image.setOnClickListener(digit8Listener);
        digit9Image = (ImageView) findViewById(R.id.imgnum9);
        digit9Image.setOnClickListener(digit9Listener);
        digit0Image = (ImageView) findViewById(R.id.imgnum0);
        digit0Image.setOnClickListener(digit0Listener);
        clearButton = (ImageView) findViewById(R.id.imgnumclear);
        clearButton.setOnClickListener(clearListener);

        // Runs on the main looper, so it can touch the views. After a mismatch it returns the
        // screen to the first-entry stage: empty firstPin, "set new PIN" prompt, off slots and an
        // enabled keypad.
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                // Start over after a mismatched confirmation
                if (msg.what == 3) {
                    firstPin = "";
                    showMessage(getString(R.string.set_new_pin));
                    resetSlotBackgrounds();
                    setKeypadEnabled(true);
                }

            }
        };

        // A theme is used only if one is saved and its package is still installed. Otherwise
        // themePackageName stays empty and every later lookup uses this app's own package.
        if (!AppUtils.isSavedThemeEmpty(getActivity())) {

            boolean isInstalled = AppUtils.isPackageInstalled(getActivity(),
                    AppUtils.getSavedThemePackage(getActivity()));

            if (isInstalled) {
                themePackageName = AppUtils.getSavedThemePackage(getActivity());
            }
        }

        // A custom background takes priority over the theme. The theme's pattern_bg is used only
        // when getCustomBackgroundDrawable returns null.
        BitmapDrawable customBackground = AppUtils
                .getCustomBackgroundDrawable(getActivity());

        if (customBackground == null) {
            if (themePackageName.length() > 0) {

                // Reads the saved theme package again; it is the same value already stored in
                // themePackageName above.
                themePackageName = AppUtils.getSavedThemePackage(getActivity());
                ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName "
                        + themePackageName);

                if (mainLayout != null) {
                    // Looks up the theme's pattern_bg image and, when it exists, shows its bitmap
                    // center-cropped. If it is absent, the layout's own background stays.
                    BitmapDrawable bmpdBG = (BitmapDrawable) AppUtils.getDrawableFromPackage(
                            getActivity(), themePackageName, "pattern_bg");
                    if (bmpdBG != null) {
                        backgroundImage.setImageBitmap(AppUtils.centerCropBitmap(bmpdBG
                                .getBitmap()));
                    }
                } else {
                    ErrorLogger.logError("imgview", "imgview null");
                }

            } else {
                // No custom background and no installed theme: backgroundImage keeps whatever the
                // layout gives it and only a log line is written.
                ErrorLogger.logError("Default Theme", "Default Theme");
            }
        } else {
            // The custom bitmap is center-cropped before display, and a null bitmap leaves the
            // background unchanged.
            Bitmap bg = customBackground.getBitmap();
            if (bg != null)
                backgroundImage.setImageBitmap(AppUtils.centerCropBitmap(bg));
        }

        // Initial prompt for the first entry; the handler shows the same text again after a
        // mismatch.
        showMessage(getString(R.string.set_new_pin));

        loadThemeResources();

    }

    /**
     * Puts all four slots in the off look for the current mode. In shared mode nothing changes
     * when offSlotDrawable is null; in per-slot mode each slot gets its own off image directly.
     */
    private void resetSlotBackgrounds() {

        if (pinInputOn) {
            if (offSlotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot1.setBackground(offSlotDrawable);
                    pinSlot2.setBackground(offSlotDrawable);
                    pinSlot4.setBackground(offSlotDrawable);
                    pinSlot3.setBackground(offSlotDrawable);
                } else {
                    pinSlot1.setBackgroundDrawable(offSlotDrawable);
                    pinSlot2.setBackgroundDrawable(offSlotDrawable);
                    pinSlot3.setBackgroundDrawable(offSlotDrawable);
                    pinSlot4.setBackgroundDrawable(offSlotDrawable);
                }
            }
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pinSlot1.setBackground(slot1OffDrawable);
                pinSlot2.setBackground(slot2OffDrawable);
                pinSlot4.setBackground(slot4OffDrawable);
                pinSlot3.setBackground(slot3OffDrawable);
            } else {
                pinSlot1.setBackgroundDrawable(slot1OffDrawable);
                pinSlot2.setBackgroundDrawable(slot2OffDrawable);
                pinSlot3.setBackgroundDrawable(slot3OffDrawable);
                pinSlot4.setBackgroundDrawable(slot4OffDrawable);
            }

        }

    }

    /**
     * Same structure as resetSlotBackgrounds but with the wrong/error images. It is called only
     * from the mismatch branch of appendDigit.
     */
    private void showErrorBackgrounds() {

        if (pinInputOn) {
            if (wrongSlotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot1.setBackground(wrongSlotDrawable);
                    pinSlot2.setBackground(wrongSlotDrawable);
                    pinSlot4.setBackground(wrongSlotDrawable);
                    pinSlot3.setBackground(wrongSlotDrawable);
                } else {
                    pinSlot1.setBackgroundDrawable(wrongSlotDrawable);
                    pinSlot2.setBackgroundDrawable(wrongSlotDrawable);
                    pinSlot3.setBackgroundDrawable(wrongSlotDrawable);
                    pinSlot4.setBackgroundDrawable(wrongSlotDrawable);
                }
            }
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pinSlot1.setBackground(slot1ErrorDrawable);
                pinSlot2.setBackground(slot2ErrorDrawable);
                pinSlot4.setBackground(slot4ErrorDrawable);
                pinSlot3.setBackground(slot3ErrorDrawable);
            } else {
                pinSlot1.setBackgroundDrawable(slot1ErrorDrawable);
                pinSlot2.setBackgroundDrawable(slot2ErrorDrawable);
                pinSlot3.setBackgroundDrawable(slot3ErrorDrawable);
                pinSlot4.setBackgroundDrawable(slot4ErrorDrawable);
            }

        }

    }

    /**
     * Loads every themed image from themePackageName, or from the app's own package when that is
     * empty. It first decides pinInputOn, then loads only the slot set that mode uses, then builds
     * the pressed/normal images for all eleven keypad buttons.
     */
    private void loadThemeResources() {

        // Check if theme drawable pin_input_on exist
        if (themePackageName.length() > 0) {
            Drawable pinInputOnDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                    "pin_input_on");

            if (pinInputOnDrawable != null) {
                pinInputOn = true;
            } else {
                pinInputOn = false;
            }
        } else {
            Drawable pinInputOnDrawable = AppUtils.getPackageDrawable(getActivity(),
                    getPackageName(), "pin_input_on");

            if (pinInputOnDrawable != null) {
                pinInputOn = true;
            } else {
                pinInputOn = false;
            }
        }

        // The bg_input image, if present, becomes the background of the input area; if it is
        // absent, the layout's background stays.
        if (themePackageName.length() > 0) {
            BitmapDrawable bmpdInput = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(),
                    themePackageName, "bg_input");

            if (bmpdInput != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    inputLayout.setBackground(bmpdInput);
                } else {
                    inputLayout.setBackgroundDrawable(bmpdInput);
                }
            }
        } else {
            BitmapDrawable bmpdInput = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(),
                    getPackageName(), "bg_input");

            if (bmpdInput != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    inputLayout.setBackground(bmpdInput);
                } else {
                    inputLayout.setBackgroundDrawable(bmpdInput);
                }
            }
        }


        // Only one of the two slot sets is filled, according to pinInputOn. The highlight and
        // reset methods read the matching set, so the other set stays null.
        if (themePackageName.length() > 0) {
            if (pinInputOn) {
                onSlotDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input_on");
                offSlotDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input_off");
                wrongSlotDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input_wrong");
            } else {
                // Per-slot images follow the pattern pin_inputN_on, pin_inputN_off and
                // pin_inputN_error for N from 1 to 4; slot 3, for example, uses pin_input3_on,
                // pin_input3_off and pin_input3_error.
                slot1OnDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input1_on");
                slot1OffDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input1_off");
                slot1ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input1_error");


                slot2OnDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input2_on");
                slot2OffDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input2_off");
                slot2ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input2_error");


                slot3OnDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input3_on");
                slot3OffDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input3_off");
                slot3ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input3_error");

                slot4OnDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input4_on");
                slot4OffDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input4_off");
                slot4ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), themePackageName,
                        "pin_input4_error");
            }

        } else {

            if (pinInputOn) {
                onSlotDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input_on");
                offSlotDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input_off");
                wrongSlotDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input_wrong");
            } else {
                slot1OnDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input1_on");
                slot1OffDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input1_off");
                slot1ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input1_error");

                slot2OnDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input2_on");
                slot2OffDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input2_off");
                slot2ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input2_error");


                slot3OnDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input3_on");
                slot3OffDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input3_off");
                slot3ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input3_error");

                slot4OnDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input4_on");
                slot4OffDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input4_off");
                slot4ErrorDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity()
                        .getPackageName(), "pin_input4_error");
            }

        }

        // The "more" image, if found, becomes the background of the forgot-password image.
        if (themePackageName.length() > 0) {
            BitmapDrawable bmpdForgotPassword = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(),
                    themePackageName, "more");

            if (bmpdForgotPassword != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    forgotPasswordImage.setBackground(bmpdForgotPassword);
                } else {
                    forgotPasswordImage.setBackgroundDrawable(bmpdForgotPassword);
                }
            }
        } else {
            BitmapDrawable bmpdForgotPassword = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(),
                    getActivity().getPackageName(), "more");

            if (bmpdForgotPassword != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    forgotPasswordImage.setBackground(bmpdForgotPassword);
                } else {
                    forgotPasswordImage.setBackgroundDrawable(bmpdForgotPassword);
                }
            }
        }

        // Must run after the slot drawables above are loaded. Called earlier, shared mode would
        // find null images and leave the slots as the layout drew them.
        resetSlotBackgrounds();

        // For each key, a pressed image is added before the default one, because a
        // StateListDrawable uses the first state set that matches and the empty set matches every
        // state. Swapped, the pressed image would never show.
        StateListDrawable sld = new StateListDrawable();

        if (themePackageName.length() > 0) {
            sld.addState(new int[]{android.R.attr.state_pressed},
                    AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin1_on"));
            sld.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin1_off"));
        } else {
            sld.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), getActivity().getPackageName(), "pin1_on"));
            sld.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity()
                    .getPackageName(), "pin1_off"));
        }

        // Keys follow the pattern pinD_on / pinD_off, where D is the digit on the key; for
        // example, the 0 key below uses pin0_on and pin0_off.
        digit1Image.setImageDrawable(sld);

        StateListDrawable sld1 = new StateListDrawable();
        if (themePackageName.length() > 0) {
            sld1.addState(new int[]{android.R.attr.state_pressed},
                    AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin2_on"));
            sld1.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin2_off"));
        } else {
            sld1.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), getActivity().getPackageName(), "pin2_on"));
            sld1.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity()
                    .getPackageName(), "pin2_off"));
        }
        digit2Image.setImageDrawable(sld1);

        StateListDrawable sld2 = new StateListDrawable();
        if (themePackageName.length() > 0) {
            sld2.addState(new int[]{android.R.attr.state_pressed},
                    AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin3_on"));
            sld2.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin3_off"));
        } else {
            sld2.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), getActivity().getPackageName(), "pin3_on"));
            sld2.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity()
                    .getPackageName(), "pin3_off"));
        }
        digit3Image.setImageDrawable(sld2);

        StateListDrawable sld3 = new StateListDrawable();
        if (themePackageName.length() > 0) {
            sld3.addState(new int[]{android.R.attr.state_pressed},
                    AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin4_on"));
            sld3.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin4_off"));
        } else {
            sld3.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), getActivity().getPackageName(), "pin4_on"));
            sld3.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity()
                    .getPackageName(), "pin4_off"));
        }
        digit4Image.setImageDrawable(sld3);

        StateListDrawable sld4 = new StateListDrawable();
        if (themePackageName.length() > 0) {
            sld4.addState(new int[]{android.R.attr.state_pressed},
                    AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin5_on"));
            sld4.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin5_off"));
        } else {
            sld4.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), getActivity().getPackageName(), "pin5_on"));
            sld4.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity()
                    .getPackageName(), "pin5_off"));
        }
        digit5Image.setImageDrawable(sld4);

        StateListDrawable sld5 = new StateListDrawable();
        if (themePackageName.length() > 0) {
            sld5.addState(new int[]{android.R.attr.state_pressed},
                    AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin6_on"));
            sld5.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin6_off"));
        } else {
            sld5.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), getActivity().getPackageName(), "pin6_on"));
            sld5.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity()
                    .getPackageName(), "pin6_off"));
        }
        digit6Image.setImageDrawable(sld5);

        StateListDrawable sld6 = new StateListDrawable();
        if (themePackageName.length() > 0) {
            sld6.addState(new int[]{android.R.attr.state_pressed},
                    AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin7_on"));
            sld6.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin7_off"));
        } else {
            sld6.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), getActivity().getPackageName(), "pin7_on"));
            sld6.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity()
                    .getPackageName(), "pin7_off"));
        }
        digit7Image.setImageDrawable(sld6);

        StateListDrawable sld7 = new StateListDrawable();
        if (themePackageName.length() > 0) {
            sld7.addState(new int[]{android.R.attr.state_pressed},
                    AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin8_on"));
            sld7.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin8_off"));
        } else {
            sld7.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), getActivity().getPackageName(), "pin8_on"));
            sld7.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity()
                    .getPackageName(), "pin8_off"));
        }
        digit8Image.setImageDrawable(sld7);

        StateListDrawable sld8 = new StateListDrawable();
        if (themePackageName.length() > 0) {
            sld8.addState(new int[]{android.R.attr.state_pressed},
                    AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin9_on"));
            sld8.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin9_off"));
        } else {
            sld8.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), getActivity().getPackageName(), "pin9_on"));
            sld8.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity()
                    .getPackageName(), "pin9_off"));
        }
        digit9Image.setImageDrawable(sld8);

        StateListDrawable sld9 = new StateListDrawable();
        if (themePackageName.length() > 0) {
            sld9.addState(new int[]{android.R.attr.state_pressed},
                    AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin0_on"));
            sld9.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackageName, "pin0_off"));
        } else {
            sld9.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), getActivity().getPackageName(), "pin0_on"));
            sld9.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity()
                    .getPackageName(), "pin0_off"));
        }
        digit0Image.setImageDrawable(sld9);

        // The clear key uses the pin_cancle_on / pin_cancle_off images, with the same
        // pressed-first order.
        StateListDrawable sld10 = new StateListDrawable();
        if (themePackageName.length() > 0) {
            sld10.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), themePackageName, "pin_cancle_on"));
            sld10.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), themePackageName,
                    "pin_cancle_off"));
        } else {
            sld10.addState(new int[]{android.R.attr.state_pressed}, AppUtils.getPackageDrawable(
                    getActivity(), getActivity().getPackageName(), "pin_cancle_on"));
            sld10.addState(new int[]{}, AppUtils.getPackageDrawable(getActivity(), getActivity()
                    .getPackageName(), "pin_cancle_off"));
        }
        clearButton.setImageDrawable(sld10);
    }

    /**
     * Marks slot 1 as filled using the image for the current mode. A missing image leaves the
     * previous background in place. The other highlight and reset methods below repeat this logic
     * for their own slot and image.
     */
    private void highlightSlot1() {

        if (pinInputOn) {
            if (onSlotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot1.setBackground(onSlotDrawable);
                } else {
                    pinSlot1.setBackgroundDrawable(onSlotDrawable);
                }
            }
        } else {

            if (slot1OnDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot1.setBackground(slot1OnDrawable);
                } else {
                    pinSlot1.setBackgroundDrawable(slot1OnDrawable);
                }
            }

        }
    }

    /**
     * Returns slot 1 to the off look after the clear button empties it, skipping the change when
     * the off image is missing.
     */
    private void resetSlot1() {

        if (pinInputOn) {
            if (offSlotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot1.setBackground(offSlotDrawable);
                } else {
                    pinSlot1.setBackgroundDrawable(offSlotDrawable);
                }
            }
        } else {

            if (slot1OffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot1.setBackground(slot1OffDrawable);
                } else {
                    pinSlot1.setBackgroundDrawable(slot1OffDrawable);
                }
            }

        }
    }

    /**
     * Slot 2 version of highlightSlot1, reading onSlotDrawable or slot2OnDrawable.
     */
    private void highlightSlot2() {
        if (pinInputOn) {
            if (onSlotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot2.setBackground(onSlotDrawable);
                } else {
                    pinSlot2.setBackgroundDrawable(onSlotDrawable);
                }
            }
        } else {

            if (slot2OnDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot2.setBackground(slot2OnDrawable);
                } else {
                    pinSlot2.setBackgroundDrawable(slot2OnDrawable);
                }
            }

        }
    }

    /**
     * Slot 2 version of resetSlot1, used when the clear button removes the second digit.
     */
    private void resetSlot2() {

        if (pinInputOn) {
            if (offSlotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot2.setBackground(offSlotDrawable);
                } else {
                    pinSlot2.setBackgroundDrawable(offSlotDrawable);
                }
            }
        } else {

            if (slot2OffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot2.setBackground(slot2OffDrawable);
                } else {
                    pinSlot2.setBackgroundDrawable(slot2OffDrawable);
                }
            }
        }
    }

    /**
     * Slot 3 version of highlightSlot1, reading onSlotDrawable or slot3OnDrawable.
     */
    private void highlightSlot3() {

        if (pinInputOn) {
            if (onSlotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot3.setBackground(onSlotDrawable);
                } else {
                    pinSlot3.setBackgroundDrawable(onSlotDrawable);
                }
            }
        } else {

            if (slot3OnDrawable != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot3.setBackground(slot3OnDrawable);
                } else {
                    pinSlot3.setBackgroundDrawable(slot3OnDrawable);
                }
            }

        }

    }

    /**
     * Slot 3 version of resetSlot1, used when the clear button removes the third digit.
     */
    private void resetSlot3() {

        if (pinInputOn) {
            if (offSlotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot3.setBackground(offSlotDrawable);
                } else {
                    pinSlot3.setBackgroundDrawable(offSlotDrawable);
                }
            }
        } else {

            if (slot3OffDrawable != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot3.setBackground(slot3OffDrawable);
                } else {
                    pinSlot3.setBackgroundDrawable(slot3OffDrawable);
                }
            }

        }
    }

    /**
     * Marks slot 4 as filled. appendDigit calls it before it checks or compares the PIN, so the
     * fourth slot looks filled at least briefly in every case.
     */
    private void highlightSlot4() {

        if (pinInputOn) {
            if (onSlotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot4.setBackground(onSlotDrawable);
                } else {
                    pinSlot4.setBackgroundDrawable(onSlotDrawable);
                }
            }
        } else {

            if (slot4OnDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot4.setBackground(slot4OnDrawable);
                } else {
                    pinSlot4.setBackgroundDrawable(slot4OnDrawable);
                }
            }

        }
    }

    /**
     * Slot 4 version of resetSlot1, used when the clear button removes the last digit.
     */
    private void resetSlot4() {

        if (pinInputOn) {
            if (offSlotDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot4.setBackground(offSlotDrawable);
                } else {
                    pinSlot4.setBackgroundDrawable(offSlotDrawable);
                }
            }
        } else {

            if (slot4OffDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pinSlot4.setBackground(slot4OffDrawable);
                } else {
                    pinSlot4.setBackgroundDrawable(slot4OffDrawable);
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Plays the zoom_enter animation for this screen's entrance with no exit animation for the
        // previous one.
        overridePendingTransition(R.anim.zoom_enter, 0);
        // The layout has to be set before initViews, because every findViewById there looks inside
        // this content view.
        setContentView(R.layout.createpinactivity);

        initViews();
    }

}
