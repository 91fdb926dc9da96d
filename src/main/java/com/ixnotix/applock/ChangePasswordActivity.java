/*
 * Changes the text password stored under passwordLockStringKey through three entries, each made
 * with the keyboard's Done action: the current password, a new one of at least four characters,
 * and the same new one again. currentVerified and newPassword track which entry is expected next.
 * A wrong entry clears and disables the input, and a delayed message to messageHandler re-enables
 * it two seconds later with the matching prompt. On success the password is saved and the activity
 * closes half a second later. initViews also applies a custom or theme background and styles the
 * input from the theme or this app's own resources.
 */
package com.ixnotix.applock;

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

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;

public class ChangePasswordActivity extends BaseActivity {

    private Handler messageHandler;

    /**
     * Holds the first new entry. While it is empty the next valid entry becomes the new password;
     * otherwise the entry is compared as the confirmation.
     */
    private String newPassword = "";

    private TextView messageView;
    private ImageView imageView;

    /**
     * Read once in initViews with an empty default, so the check uses the value stored when the
     * screen opened.
     */
    private String currentPassword = "";

    private EditText passwordInput;

    private void setMessage(String message) {
        messageView.setText(message);
    }

    private String themePackage = "";

    private FrameLayout backgroundLayout;

    private int passwordColor;

    private void initViews() {
        this.imageView = ((ImageView) findViewById(R.id.imgview));
        currentPassword = AppUtils.getStringPref(getActivity(),
                PreferenceKeys.passwordLockStringKey, "");
        AppHelper.trackOnce(getActivity(), getString(R.string.Set_Password));

        // Re-enables the input after a wrong entry: 3 asks for confirmation again, 4 for the current password
        this.messageHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message message) {
                if (message.what == 3) {
                    passwordInput.setEnabled(true);
                    AppUtils.toggleSoftKeyboard(getActivity(), passwordInput);
                    setMessage(getString(R.string.confirm_password));
                } else if (message.what == 4) {
                    passwordInput.setEnabled(true);
                    AppUtils.toggleSoftKeyboard(getActivity(), passwordInput);
                    setMessage(getString(R.string.enter_current_password));
                }
            }
        };
        messageView = ((TextView) findViewById(R.id.txt_password_msg));
        setMessage(getString(R.string.enter_current_password));
        passwordInput = ((EditText) findViewById(R.id.edtpassword));
        AppUtils.toggleSoftKeyboard(getActivity(), passwordInput);
        // Each Done press runs one step of the flow. The text is trimmed before every check, so
        // surrounding spaces neither count toward the length nor affect matching.
        passwordInput
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView textView,
                                                  int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_DONE) {
                            if (currentVerified) {

                                // The four-character minimum applies to both the new entry and its
                                // confirmation; a short confirmation is cleared while newPassword
                                // is kept.
                                if (passwordInput.getText().toString()
                                        .trim().length() < 4) {
                                    passwordInput.setText("");
                                    setMessage(getString(R.string.minimum_character));
                                } else {
                                    if (newPassword.length() == 0) {
                                        newPassword = passwordInput.getText()
                                                .toString().trim();
                                        passwordInput.setText("");
                                        setMessage(getString(R.string.confirm_password));
                                    } else {
                                        // Example: entering abcd, then abce, fails. The input is
                                        // locked for 2000 ms, message 3 asks for confirmation
                                        // again, and newPassword still holds abcd, so only abcd
                                        // can confirm.
                                        if (!newPassword.equals(passwordInput
                                                .getText().toString().trim())) {
                                            setMessage(getString(R.string.password_not_match));
                                            passwordInput.setText("");
                                            passwordInput.setEnabled(false);
                                            Message message = new Message();
                                            message.what = 3;
                                            messageHandler.sendMessageDelayed(
                                                    message, 2000L);
                                        } else {
                                            setMessage(getString(R.string.password_set_success));
                                            // The entry is saved before the field is cleared,
                                            // because the saved value is read from the field.
                                            AppUtils.savePreference(
                                                    getActivity(),
                                                    PreferenceKeys.passwordLockStringKey,
                                                    passwordInput.getText()
                                                            .toString().trim());
                                            passwordInput.setText("");
                                            passwordInput.setEnabled(false);
                                            // The input stays disabled during the 500 ms delay, so
                                            // no further entry can be made before finish.
                                            new Handler()
                                                    .postDelayed(
                                                            new Runnable() {
                                                                public void run() {
                                                                    finish();
                                                                }
                                                            }, 500L);
                                        }
                                    }
                                }

                            } else {
                                ErrorLogger.logError(
                                        "CurrentPin",
                                        "CurrentPin check");
                                // An empty entry matches when no password is stored, since the
                                // default is the empty string. A mismatch locks the input for 2000
                                // ms, after which message 4 asks for the current password again.
                                if (!currentPassword.equals(passwordInput
                                        .getText().toString().trim())) {
                                    setMessage(getString(R.string.wrong_confirm_password));
                                    passwordInput.setEnabled(false);
                                    passwordInput.setText("");
                                    Message message = new Message();
                                    message.what = 4;
                                    messageHandler.sendMessageDelayed(
                                            message, 2000L);
                                } else {

                                    if (currentPassword.equals(passwordInput
                                            .getText().toString().trim())) {
                                        setMessage(getString(R.string.please_set_password));
                                        passwordInput.setText("");
                                        // From here on, Done presses go to the new-password
                                        // branch.
                                        currentVerified = true;
                                    }

                                }
                            }
                        }
                        // Returning true marks every editor action as handled, including actions
                        // other than Done.
                        return true;
                    }
                });

        backgroundLayout = (FrameLayout) findViewById(R.id.lnrmain);
        messageView = ((TextView) findViewById(R.id.txt_password_msg));

        // A saved theme package counts only while it is installed; themePackage then drives both
        // the background and applyPasswordStyle.
        if (!AppUtils.isSavedThemeEmpty(getActivity())
                && AppUtils.isPackageInstalled(getActivity(),
                AppUtils.getSavedThemePackage(getActivity())))
            themePackage = AppUtils.getSavedThemePackage(getActivity());

        BitmapDrawable drawable = AppUtils.getCustomBackgroundDrawable(
                getActivity());
        // A custom image wins and is center-cropped into imageView; otherwise the theme's
        // pattern_bg is set on the root layout.
        if (drawable == null) {

            if (themePackage.length() > 0) {
                themePackage = AppUtils.getSavedThemePackage(getActivity());

                ErrorLogger.logError("SelectedThemePackageName",
                        "SelectedThemePackageName "
                                + themePackage);

                if (backgroundLayout != null) {

                    BitmapDrawable drawable2 = (BitmapDrawable) AppUtils.getDrawableFromPackage(
                            getActivity(),
                            themePackage,
                            "pattern_bg");
                    if (drawable2 != null) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            backgroundLayout.setBackground(drawable2);
                        else
                            backgroundLayout.setBackgroundDrawable(drawable2);

                    }

                } else {
                    ErrorLogger.logError("imgview",
                            "imgview null");
                }

            } else {
                ErrorLogger.logError("Default Theme",
                        "Default Theme");
            }
        } else {
            Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null)
                imageView.setImageBitmap(AppUtils.centerCropBitmap(bitmap));
        }

        // Called after themePackage is settled, because it chooses its resource source from that
        // value.
        applyPasswordStyle();
    }

    private boolean currentVerified = false;

    /**
     * Takes the input background pass_input_bg and the text colour pass_color from the theme
     * package, or from this app's package when no theme is set. A missing drawable leaves the
     * current background in place.
     */
    private void applyPasswordStyle() {

        if (themePackage.length() > 0) {
            BitmapDrawable drawable = (BitmapDrawable) AppUtils
                    .getDrawableFromPackage(getActivity(), themePackage,
                            "pass_input_bg");

            if (drawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    passwordInput.setBackground(drawable);
                else
                    passwordInput.setBackgroundDrawable(drawable);
            }

        } else {
            BitmapDrawable drawable = (BitmapDrawable) AppUtils
                    .getDrawableFromPackage(getActivity(),
                            getPackageName(), "pass_input_bg");

            if (drawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    passwordInput.setBackground(drawable);
                else
                    passwordInput.setBackgroundDrawable(drawable);
            }
        }

        if (themePackage.length() > 0)
            this.passwordColor = AppUtils.getColorFromApp(getActivity(),
                    themePackage, "pass_color");
        else
            this.passwordColor = AppUtils.getColorFromApp(getActivity(),
                    getPackageName(), "pass_color");

        passwordInput.setTextColor(this.passwordColor);
        passwordInput.setCursorVisible(true);

    }

    /**
     * The layout must be set before initViews, which looks up its views; BaseActivity.onCreate
     * runs first.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setpasswordactivity);
        initViews();

    }
}
