/*
 * Lets the user set a text password by typing it twice in one field. Each press of the keyboard's
 * Done action advances a small state held in firstPassword: too-short input is rejected, the first
 * valid entry is stored, and the second is compared against it. A mismatch locks the field for two
 * seconds, and then a message through handler restarts the whole entry. A match saves the password
 * to preferences and, half a second later, broadcasts the change or opens the next setup screen.
 * initViews also applies a custom or themed background and themed styling for the field.
 */
package com.ixnotix.applock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;

public class CreatePasswordActivity extends BaseActivity {

    private EditText passwordInput;
    private ImageView backgroundView;
    private FrameLayout mainLayout;
    private TextView messageView;
    private String themePackage = "";
    /**
     * Color for the password text, read from the theme package, or from this app when no theme is
     * set.
     */
    private int textColor;
    /**
     * Main-thread handler; message code 3 resets the entry after a mismatch.
     */
    private Handler handler;
    /**
     * Empty while waiting for the first entry; holds the trimmed first entry while waiting for
     * confirmation.
     */
    private String firstPassword = "";

    private void showMessage(String message) {
        messageView.setText(message);
    }

    private void initViews() {
        AppHelper.trackOnce(getActivity(), getString(R.string.Set_Password));

        backgroundView = (ImageView) findViewById(R.id.imgview);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Arrives 2000 ms after a mismatch. It clears the stored first entry so both
                // entries must be typed again, and re-enables the field that was disabled.
                if (msg.what == 3) {
                    firstPassword = "";
                    passwordInput.setEnabled(true);
                    AppUtils.toggleSoftKeyboard(getActivity(), passwordInput);
                    showMessage(getString(R.string.please_set_password));
                }
            }
        };

        messageView = (TextView) findViewById(R.id.txt_password_msg);
        showMessage(getString(R.string.please_set_password));

        passwordInput = (EditText) findViewById(R.id.edtpassword);
        AppUtils.toggleSoftKeyboard(getActivity(), passwordInput);

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled; other actions are still consumed by the return
                // below.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    // Length is checked after trimming, so "ab  " counts as 2 characters and is
                    // rejected; the minimum is 4.
                    if (passwordInput.getText().toString().trim().length() < 4) {
                        passwordInput.setText("");
                        showMessage(getString(R.string.minimum_character));
                    } else if (firstPassword.length() == 0) {
                        firstPassword = passwordInput.getText().toString().trim();
                        passwordInput.setText("");
                        showMessage(getString(R.string.confirm_password));
                    } else if (!firstPassword.equals(passwordInput.getText().toString().trim())) {
                        showMessage(getString(R.string.password_not_match));
                        passwordInput.setText("");
                        // Stays disabled until the handler message re-enables it, so no entry is
                        // taken during the two-second pause.
                        passwordInput.setEnabled(false);
                        Message msgLock = new Message();
                        msgLock.what = 3;
                        handler.sendMessageDelayed(msgLock, 2000);
                    } else {
                        showMessage(getString(R.string.password_set_success));
                        // The trimmed password is stored under passwordLockStringKey.
                        AppUtils.savePreference(getActivity(), PreferenceKeys.passwordLockStringKey, passwordInput.getText().toString().trim());
                        // Disabling prevents a further Done from re-entering this branch during
                        // the delay.
                        passwordInput.setEnabled(false);
                        passwordInput.setText("");

                        // The 500 ms delay leaves the success message visible before the screen
                        // changes.
                        final Handler h = new Handler();
                        final int delay = 500; //milliseconds

                        h.postDelayed(new Runnable() {
                            public void run() {
                                // With an "apply" extra it broadcasts "updatePasswordApplied" to
                                // holders of the app permission and closes. Otherwise it opens the
                                // dashboard when a recovery email is stored, or email setup when
                                // not.
                                if (getIntent().hasExtra("apply")) {
                                    sendBroadcast(new Intent("updatePasswordApplied"), AppConfig.PERMISSION_APP_BROADCAST);

                                    finish();
                                } else {
                                    if (AppUtils.getStringPref(getApplicationContext(), PreferenceKeys.emailKey, "").length() > 0) {
                                        Intent intentToMainActivity = new Intent(getActivity(), DashboardActivity.class);
                                        startActivity(intentToMainActivity);
                                        finish();
                                        overridePendingTransition(0, 0);
                                    } else {
                                        Intent intentToMainActivity = new Intent(getActivity(), CreateSecurityEmailActivity.class);
                                        startActivity(intentToMainActivity);
                                        finish();
                                        overridePendingTransition(0, 0);
                                    }
                                }
                            }
                        }, delay);

                    }

                }
                // Returning true consumes every editor action, so the keyboard does not run its
                // default handling.
                return true;
            }
        });
        mainLayout = (FrameLayout) findViewById(R.id.lnrmain);

        // The theme is used only when one is saved and its package is installed; applyInputStyle
        // relies on this choice.
        if (!AppUtils.isSavedThemeEmpty(getActivity()) && AppUtils.isPackageInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity()))) {
            themePackage = AppUtils.getSavedThemePackage(getActivity());
        }

        // A custom background takes precedence over the theme's "pattern_bg"; with neither, the
        // layout default stays.
        BitmapDrawable background = AppUtils.getCustomBackgroundDrawable(getActivity());
        if (background == null) {
            if (themePackage.length() > 0) {
                themePackage = AppUtils.getSavedThemePackage(getActivity());
                ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName " + themePackage);
                if (mainLayout != null) {
                    BitmapDrawable img =
                            (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(), themePackage,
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

        // Runs last because it reads themePackage, which is settled above.
        applyInputStyle();
    }

    /**
     * Takes the "pass_input_bg" drawable and the "pass_color" color from the theme package, or
     * from this app's own package when no theme is set. A missing drawable leaves the field's
     * background unchanged.
     */
    private void applyInputStyle() {
        if (themePackage.length() > 0) {
            BitmapDrawable inputBg = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(), themePackage, "pass_input_bg");
            if (inputBg != null) {
                // setBackground exists from API 16; older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    passwordInput.setBackground(inputBg);
                } else {
                    passwordInput.setBackgroundDrawable(inputBg);
                }
            }
        } else {
            BitmapDrawable inputBg = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(), getPackageName(), "pass_input_bg");
            if (inputBg != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    passwordInput.setBackground(inputBg);
                } else {
                    passwordInput.setBackgroundDrawable(inputBg);
                }
            }
        }

        if (themePackage.length() > 0) {
            textColor = AppUtils.getColorFromApp(getActivity(), themePackage, "pass_color");
        } else {
            textColor = AppUtils.getColorFromApp(getActivity(), getPackageName(), "pass_color");
        }

        passwordInput.setTextColor(textColor);
        passwordInput.setCursorVisible(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setpasswordactivity);
        initViews();
    }
}
