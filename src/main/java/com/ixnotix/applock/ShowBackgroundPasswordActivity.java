/*
 * Previews the image file named by the "file" extra behind a password field styled the way the
 * lock screen draws it. The apply button saves the path and a change flag only when the path
 * differs from the stored one. Styling uses the saved theme package if one is set and installed.
 * Otherwise it falls back to this app's own "pass_input_bg" and "pass_color" resources. The soft
 * keyboard is requested both by the window mode and by toggleSoftKeyboard.
 */
package com.ixnotix.applock;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;

import java.io.File;

public class ShowBackgroundPasswordActivity extends BaseActivity {
    private EditText passwordInput;
    private ImageView backgroundView, appliedButton;
    private TextView messageView;
    Bitmap background;
    private int textColor;
    /**
     * An empty value means the default styling from this app's own package. applyPasswordStyle
     * sets it at most once.
     */
    private String themePackage = "";

    private void initViews() {
        appliedButton = (ImageView) findViewById(R.id.imgapplied);
        appliedButton.setOnClickListener(applyClickListener);
        messageView = (TextView) findViewById(R.id.txt_password_msg);
        messageView.setVisibility(View.INVISIBLE);
        passwordInput = (EditText) findViewById(R.id.edtpassword);
        AppUtils.toggleSoftKeyboard(getActivity(), passwordInput);
        backgroundView = (ImageView) findViewById(R.id.imgbackground);
        // The "file" extra must be present, because the File constructor throws on a null path.
        File file = new File(getIntent().getStringExtra("file"));
        ErrorLogger.logError("file.getAbsolutePath", "file " + file.getAbsolutePath());
        if (file.exists()) {
            if (file.exists()) {
                background = new BitmapDrawable(getResources(), file.getAbsolutePath()).getBitmap();
                if (background != null) {
                    background = AppUtils.centerCropBitmap(background);
                    backgroundView.setImageBitmap(background);
                }
            }
        }
        // passwordInput and appliedButton must already be found, because both methods style those
        // views.
        applyPasswordStyle();
        applyThemeColors();
    }

    private void applyThemeColors() {
        if (appliedButton != null)
            appliedButton.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "btn_check_floating"));
    }

    private void applyPasswordStyle() {
        // Both conditions must hold: a saved theme exists and its package is still installed. A
        // saved theme whose package was removed falls back to the default.
        if (!AppUtils.isSavedThemeEmpty(getActivity()) && AppUtils.isPackageInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity()))) {
            themePackage = AppUtils.getSavedThemePackage(getActivity());
        } else {
            ErrorLogger.logError("Default Theme", "Default Theme");
        }

        if (themePackage.length() > 0) {
            // The cast requires the "pass_input_bg" resource to be a bitmap. Any other drawable
            // type would throw ClassCastException.
            BitmapDrawable passwordBackground = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(), themePackage, "pass_input_bg");
            if (passwordBackground != null) {
                // setBackground needs API 16 (Jelly Bean) or later, and older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    passwordInput.setBackground(passwordBackground);
                else
                    passwordInput.setBackgroundDrawable(passwordBackground);
            }
        } else {
            BitmapDrawable passwordBackground = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(), getPackageName(), "pass_input_bg");
            if (passwordBackground != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    passwordInput.setBackground(passwordBackground);
                else
                    passwordInput.setBackgroundDrawable(passwordBackground);
            }
        }

        // The text colour comes from the same package the background was loaded from.
        if (themePackage.length() > 0) {
            textColor = AppUtils.getColorFromApp(getActivity(), themePackage, "pass_color");
        } else {
            textColor = AppUtils.getColorFromApp(getActivity(), getPackageName(), "pass_color");
        }

        passwordInput.setTextColor(textColor);
        passwordInput.setCursorVisible(true);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft input mode is set before the content view is inflated, so the keyboard opens
        // with the screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.showbackgroundpasswordactivity);
        initViews();
    }

    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String previouslySavedValue = AppUtils.getStringPref(getActivity(), PreferenceKeys.backgroundThemePerfectKey, "");
            String currentValue = getIntent().getStringExtra("file");
            // An unchanged path skips saving, the toast and finish, so the activity stays open.
            if (!previouslySavedValue.equals(currentValue)) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemePerfectKey, getIntent().getStringExtra("file"));
                AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
                AppUtils.showToast(getActivity(), R.string.background_applied);
                finish();
            }
        }
    };

    /**
     * The bitmap is recycled at most once, and a garbage collection is then requested.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (background != null) {
            if (!background.isRecycled()) {
                background.recycle();

                Runtime.getRuntime().gc();
            }
        }
    }
}
