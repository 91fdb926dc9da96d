/*
 * Shows a screen that explains how to grant the display-over-other-apps permission, with three
 * buttons: one opens the system app-details settings, one launches the animated walkthrough, and
 * one starts an email to ask for help. While the activity is resumed, it adds a full-screen
 * CreatePatternLockView as a system-alert window through the WindowManager, and it removes that
 * view again on pause. The overlay view and the WindowManager are kept in static fields, so every
 * instance shares them. The static setBackgroundImage works on the static backgroundImage that
 * onCreate binds, and picks the first background source that is available.
 */
package com.ixnotix.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.patternlockview.CreatePatternLockView;

/**
 * ShowInstructionActivity for show how to give display window permission to AppLock Pro
 */
public class ShowInstructionActivity extends BaseActivity {
    /**
     * Static so that the static setBackgroundImage can reach the view bound by the latest
     * onCreate; until then it is null and setBackgroundImage does nothing.
     */
    public static ImageView backgroundImage;
    /**
     * Created lazily by addPatternLockView and set back to null once removePatternLockView
     * detaches it, so the next resume builds a new view.
     */
    private static CreatePatternLockView patternLockView;
    private static WindowManager windowManager;
    private static String tag = ShowInstructionActivity.class.getSimpleName();
    private TextView messageText, gotoButton, howButton, helpButton;
    private LinearLayout titleBar;

    /**
     * Opens the system details screen for this package using a "package:" URI; if starting it
     * throws, the error is reported instead of crashing the activity.
     */
    View.OnClickListener gotoSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);

            } catch (Exception e) {
                ErrorLogger.reportException(getActivity(), tag + "GotoSetting", e);
            }
        }
    };
    /**
     * Starts the animated walkthrough, which finishes itself when its demonstration ends.
     */
    View.OnClickListener howListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ShowWindowManagerInstructionActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Fallback order: a random background, then the custom background, then the "pattern_bg"
     * drawable from the saved theme package if that package is installed, and finally the bundled
     * drawable. A null bitmap at any step also drops to the bundled drawable. Making the view
     * visible undoes the GONE set in onCreate.
     */
    public static void setBackgroundImage(Activity activity) {
        try {

            ErrorLogger.logError(tag, "imgview");
            if (backgroundImage != null) {
                ErrorLogger.logError(tag, "imgview");
                backgroundImage.setVisibility(View.VISIBLE);
                BitmapDrawable p = AppUtils.getRandomBackDrawable(activity);
                if (p != null) {
                    Bitmap part = p.getBitmap();
                    if (part != null)
                        backgroundImage.setImageBitmap(AppUtils.centerCropBitmap(part));
                    else
                        backgroundImage.setBackground(AppUtils.getDrawableFromApp(activity, "spalsh_bg"));
                } else {
                    BitmapDrawable bit = AppUtils.getCustomBackgroundDrawable(activity);
                    if (bit != null) {
                        Bitmap part = bit.getBitmap();
                        if (part != null)
                            backgroundImage.setImageBitmap(AppUtils.centerCropBitmap(part));
                        else
                            backgroundImage.setBackground(AppUtils.getDrawableFromApp(activity, "spalsh_bg"));
                    } else {
                        if (AppUtils.isPackageInstalled(activity, AppUtils.getSavedThemePackage(activity))) {
                            // The cast requires the theme drawable to be a BitmapDrawable; any
                            // other type throws, and the outer catch reports it.
                            BitmapDrawable b = (BitmapDrawable) AppUtils.getDrawableFromPackage(activity, AppUtils.getSavedThemePackage(activity), "pattern_bg");
                            if (b != null)
                                backgroundImage.setImageBitmap(AppUtils.centerCropBitmap(b.getBitmap()));
                            else
                                backgroundImage.setBackground(AppUtils.getDrawableFromApp(activity, "spalsh_bg"));
                        } else {
                            ErrorLogger.logError("imgview", "imgview null");
                            backgroundImage.setBackground(AppUtils.getDrawableFromApp(activity, "spalsh_bg"));
                        }
                    }
                }
            }

        } catch (Exception e) {
            ErrorLogger.reportException(activity, tag + "SetBackGroundView", e);
        }
    }

    /**
     * The view is removed only when it is attached and shown, and only then is the reference
     * cleared; in other cases it is kept for addPatternLockView to reuse.
     */
    public static void removePatternLockView(Activity activity) {
        try {
            if (windowManager != null) {
                if (patternLockView != null && patternLockView.getParent() != null && patternLockView.isShown()) {
                    windowManager.removeView(patternLockView);
                    patternLockView = null;
                }
            }
        } catch (Exception ex) {
            ErrorLogger.reportException(activity, tag + "RemoveView", ex);
        }
    }

    /**
     * Resolves the theme color and button drawable by resource name; the null checks let it run
     * even if a view was not bound.
     */
    private void applyTheme() {
        if (titleBar != null) {
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (howButton != null) {
            howButton.setBackground(AppUtils.getDrawableFromApp(getActivity(), "inst_button_bg"));
        }
        if (gotoButton != null) {
            gotoButton.setBackground(AppUtils.getDrawableFromApp(getActivity(), "inst_button_bg"));
        }
        if (helpButton != null) {
            helpButton.setBackground(AppUtils.getDrawableFromApp(getActivity(), "inst_button_bg"));
        }
    }

    /**
     * Adds the overlay only when it has no parent and is not shown, so a repeated onResume does
     * not add the same view twice. Failures, for example when the overlay permission is not
     * granted, are reported rather than thrown.
     */
    public void addPatternLockView() {
        if (windowManager == null)
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Arguments are width, height, x, y, window type, flags and pixel format: a full-screen,
        // translucent system-alert window placed at 0,0.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (patternLockView == null)
            patternLockView = new CreatePatternLockView(getActivity());
        try {
            if (windowManager != null && patternLockView != null && patternLockView.getParent() == null && !patternLockView.isShown())
                windowManager.addView(patternLockView, params);
        } catch (Exception ex) {
            ErrorLogger.reportException(getActivity(), tag, ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showinstruction);

        // Hidden until setBackgroundImage makes it visible.
        backgroundImage = (ImageView) findViewById(R.id.imgview);
        backgroundImage.setVisibility(View.GONE);

        howButton = (TextView) findViewById(R.id.txthow);
        howButton.setOnClickListener(howListener);
        helpButton = (TextView) findViewById(R.id.txthelp);
        helpButton.setOnClickListener(helpListener);

        gotoButton = (TextView) findViewById(R.id.txtgoto);
        gotoButton.setOnClickListener(gotoSettingListener);

        messageText = (TextView) findViewById(R.id.txtinst_msg);
        // The placeholders are replaced in the raw string before Html.fromHtml parses it, so the
        // inserted color string ends up inside the markup.
        messageText.setText(Html.fromHtml(getString(R.string.show_instruction_msg).replace("@PERMISSION_NAME", getString(R.string.display_pop_window)).replace("@APP_NAME", getString(R.string.app_name)).replace("@FONT_COLOR", "#03a9f5")));

        titleBar = (LinearLayout) findViewById(R.id.lay_title_bar);

        applyTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the add in onResume, so the overlay exists only while this screen is in the
        // foreground.
        removePatternLockView(getActivity());
    }

    @Override
    protected void onResume() {
        super.onResume();
        addPatternLockView();
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps; the body adds the device
     * brand, model and OS version to help diagnose the problem.
     */
    View.OnClickListener helpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_SENDTO); // it's
            // not
            // ACTION_SEND
            intent.setData(Uri.fromParts("mailto", getString(R.string.help_me_email), null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_me_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.help_me_body) + " " + AppUtils.getBrandAndModel(getActivity()) + " with Android " + AppUtils.getOsVersion(getActivity()));
            startActivity(Intent.createChooser(intent, "Send email..."));
        }
    };
}
