/*
 * Runs a settings screen where each row or round toggle image turns an app-lock option on or off
 * or opens another screen for it, and stores the choice through AppUtils preferences. onCreateView
 * calls bindViews, which finds every view, attaches the click listeners and registers four
 * broadcast receivers. It then calls applyTheme, which sets the toggle drawables and ends by
 * calling loadSettings to copy stored preferences into each view's selected state. After that,
 * click handlers write preferences and flip selection, onResume re-reads the options other screens
 * may change, and the receivers refresh single rows when the matching broadcast arrives.
 * onDestroyView unregisters the receivers, so every onCreateView must be paired with an
 * onDestroyView.
 */
package com.app.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.database.DbColumns;
import com.app.database.LockDatabase;
import com.app.dialog.DialogHelper;
import com.app.dispatch.AppHelper;
import com.app.intrudersphoto.FoolSnooperActivity;
import com.app.intrudersphoto.PhotoCaputreShowActivity;
import com.app.magic.MagicScreenLockActivity;
import com.app.receiver.AppLockService;
import com.app.receiver.DeviceAdmin;
import com.app.receiver.SleepModeAlarmService;
import com.app.receiver.StepWindowService;
import com.ixnotix.applock.DashboardActivity;
import com.ixnotix.applock.HideAppIconHelpActivity;
import com.ixnotix.applock.LockTypeActivity;
import com.ixnotix.applock.R;
import com.ixnotix.applock.SecurityQuestionActivity;
import com.ixnotix.applock.SleepModeActivity;

/**
 * A toggle image's selected state mirrors a stored preference: loadSettings, onResume and the
 * receivers write it from preferences, and click handlers write preferences from it.
 */
public class GeneralFragment extends Fragment {

    /**
     * Rows that open another screen or share the click handler of the matching toggle image; all
     * are assigned in bindViews.
     */
    private LinearLayout securityEmailLayout, securityQuestionLayout, lockTypeLayout, powerSaveLayout, sleepModeLayout,
            lockNewAppsLayout, relockAppLayout, easyReturnLayout, preventInstallLayout, hideAppLayout, nonRemovableLayout;
    /**
     * Text views that show the current value of an option beside its row.
     */
    private TextView securityEmailText, briefExitText, securityQuestionText, currentLockTypeText, wrongAttemptText;
    /**
     * Each receiver is kept in a field so onDestroyView can unregister the same instance that
     * bindViews registered.
     */
    private LockTypeReceiver lockTypeReceiver;
    private UpdateBatteryOptimize batteryOptimizeReceiver;
    private HideAppReceiver hideAppReceiver;
    private TextView appProtectionText, higherSecurityText, advancedProtectionText, securitySettingText, batteryBoostersText;
    private LinearLayout maskLayout, wrongAttemptLayout, photoCaptureLayout, foolSnooperLayout;
    private ImageView fingerprintImage, batteryOptimizeImage, sleepModeImage, briefExitImage, maskImage, foolSnooperImage, photoCaptureImage, hideAppImage,
            relockAppImage, preventUninstallImage, patternVibrateImage, patternVisibleImage, nonRemovableImage, lockNewAppImage;
    private NonRemovableAppReceiver nonRemovableReceiver;
    /**
     * Created in bindViews; the security email and brief exit handlers call it, so they depend on
     * bindViews having run first.
     */
    private DialogHelper optionPicker;

    /**
     * Listener fields are built when the fragment object is constructed, but they only call
     * getActivity when clicked, after the view exists.
     */
    View.OnClickListener securityEmailClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog returns its text through emailListener rather than a return value.
            optionPicker.showSecurityEmailDialog(getActivity(), emailListener);
        }
    };

    /**
     * Stores the email only if AppUtils.isValidEmail accepts it; otherwise the stored email and
     * the shown text stay as they were and a toast is shown.
     */
    private EmailListener emailListener = new EmailListener() {
        @Override
        public void onEmailEntered(String email) {
            ErrorLogger.logError("email", "email " + email);
            if (AppUtils.isValidEmail(email)) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.emailKey, email);
                securityEmailText.setText("" + email);
            } else {
                AppUtils.showToast(getActivity(), R.string.enter_valid_email);
            }
        }
    };


    /**
     * Opens the security question screen; the question text is also re-read in onResume, so it
     * updates on return either way.
     */
    View.OnClickListener securityQuestionClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), SecurityQuestionActivity.class);
            // Because the activity starts it, the result goes to the activity's onActivityResult,
            // and this fragment's onActivityResult reloads on code 101 only if that result reaches
            // it.
            getActivity().startActivityForResult(intent, 101);
        }
    };

    /**
     * Turning off clears both fool-snooper preferences here. Turning on does not flip the image;
     * it opens FoolSnooperActivity, and onResume sets the image from the stored on/off flag when
     * the user returns.
     */
    View.OnClickListener foolSnooperImageClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (foolSnooperImage.isSelected()) {
                foolSnooperImage.setSelected(false);
                AppUtils.savePreference(getActivity(), PreferenceKeys.foolSnooperOnOffKey, DefaultValues.stringZero);
                AppUtils.savePreference(getActivity(), PreferenceKeys.foolSnooperScreenKey, "0");

            } else {
                // performClick runs foolSnooperClick, so the image and the row open the same
                // screen.
                foolSnooperLayout.performClick();
            }
        }
    };

    View.OnClickListener foolSnooperClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), FoolSnooperActivity.class);
            startActivity(intent);

        }
    };

    /**
     * Without a front camera the option cannot change; only a toast is shown. Otherwise the stored
     * flag and the image are flipped together.
     */
    View.OnClickListener photoCaptureImageClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (AppUtils.hasFrontCamera(getActivity())) {

                if (photoCaptureImage.isSelected()) {
                    AppUtils.savePreference(getActivity(), PreferenceKeys.photoCaptureIntrudersOnOffKey,
                            DefaultValues.stringZero);
                    photoCaptureImage.setSelected(false);
                } else {

                    AppUtils.savePreference(getActivity(), PreferenceKeys.photoCaptureIntrudersOnOffKey,
                            DefaultValues.stringOne);
                    photoCaptureImage.setSelected(true);
                }
            } else {
                AppUtils.showToast(getActivity(), R.string.not_Front_CAmera);
            }
        }
    };

    /**
     * The cast means the host must be DashboardActivity, or a ClassCastException is thrown before
     * the photo list opens.
     */
    View.OnClickListener photoCaptureClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (AppUtils.hasFrontCamera(getActivity())) {
                ((DashboardActivity) getActivity()).hideIntruderLayout();
                Intent intent = new Intent(getActivity(), PhotoCaputreShowActivity.class);
                startActivity(intent);
            } else {
                AppUtils.showToast(getActivity(), R.string.not_Front_CAmera);
            }
        }
    };

    /**
     * The label of the chosen item is stored as the count, so the wrong_login_items entries must
     * be the exact strings loadSettings later shows (default "3" when unset).
     */
    View.OnClickListener wrongAttemptClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.count_wrong_attemp)
                    .items(R.array.wrong_login_items).itemsCallback(new MaterialDialog.ListCallback() {

                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence sequence) {
                    wrongAttemptText.setText(sequence.toString());
                    AppUtils.savePreference(getActivity(), PreferenceKeys.wrongAttemptCountKey, sequence.toString());
                }
            }).build().show();

        }
    };


    /**
     * Turning off clears the sleep flag and the service-disabled-by-sleep flag. Then, if the lock
     * service is enabled, it starts AppLockService when it is not running, or resumes polling in
     * the running one. Turning on schedules the sleep stop alarm. Both paths end by asking the
     * dashboard to refresh its service state.
     */
    View.OnClickListener sleepModeImageClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (sleepModeImage.isSelected()) {
                sleepModeImage.setSelected(false);
                AppUtils.savePreference(getActivity(), PreferenceKeys.sleepModeKey, DefaultValues.stringZero);
                AppUtils.savePreference(getActivity(), PreferenceKeys.serviceDisableBySleepKey, false);
                if (AppUtils.isLockServiceEnabled(getActivity())) {
                    if (!AppUtils.isServiceRunning(getActivity(), AppLockService.class)) {
                        getActivity().startService(new Intent(getActivity(), AppLockService.class));
                    } else {
                        AppLockService.startForegroundPoll();
                    }
                }

            } else {
                sleepModeImage.setSelected(true);
                AppUtils.savePreference(getActivity(), PreferenceKeys.sleepModeKey, DefaultValues.stringOne);
                // A new instance is made only to call scheduleStopAlarm with this activity's
                // context.
                SleepModeAlarmService sleepModeService = new SleepModeAlarmService();
                sleepModeService.scheduleStopAlarm(getActivity(), true);
            }

            ((DashboardActivity) getActivity()).refreshServiceState();
        }
    };

    /**
     * The lock type text is not refreshed when this screen returns; LockTypeReceiver updates it
     * when an "updateLockType" broadcast arrives.
     */
    View.OnClickListener lockTypeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), LockTypeActivity.class);
            startActivity(intent);
        }
    };


    /**
     * Used by both the row and the image. Turning off stores 0 ms, resets the text and clears
     * AppLockService's temporary unlocks. Turning on only opens the picker, so the toggle stays
     * off if no time is picked.
     */
    View.OnClickListener briefExitClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (briefExitImage.isSelected()) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.briefTimeKey, 0L);
                briefExitImage.setSelected(false);
                briefExitText.setText(getString(R.string.brief_exit_desc_0_sec));
                AppLockService.clearTempUnlocks();

            } else {
                optionPicker.showBriefExitDialog(getActivity(), briefExitListener);

            }
        }
    };

    /**
     * Maps the picker position to a delay in milliseconds: 0 to 15000 (15 s), 1 to 30000, 2 to
     * 60000 (1 min), 3 to 180000 (3 min), 4 to 300000 (5 min). These must match the values
     * updateBriefExitText checks for.
     */
    private BriefExitPicker briefExitListener = new BriefExitPicker() {

        @Override
        public void onBriefExitSelected(String text, int position) {
            // The label is set before the branch, so a position outside 0 to 4 changes only the
            // text and leaves the stored delay and the toggle unchanged.
            briefExitText.setText(text);
            if(position== 0){
                AppUtils.savePreference(getActivity(), PreferenceKeys.briefTimeKey, 15000L);
                briefExitImage.setSelected(true);
                AppHelper.trackWithParams(getActivity(), getString(R.string.dashboard),getString(R.string.brief_exit_title), "15 Sec");

            }
            else if(position == 1)
            {
                AppUtils.savePreference(getActivity(), PreferenceKeys.briefTimeKey, 30000L);
                briefExitImage.setSelected(true);
                AppHelper.trackWithParams(getActivity(), getString(R.string.dashboard),getString(R.string.brief_exit_title), "30 Sec");

            }
            else if(position == 2)
            {
                AppUtils.savePreference(getActivity(), PreferenceKeys.briefTimeKey, 60000L);
                briefExitImage.setSelected(true);
                AppHelper.trackWithParams(getActivity(), getString(R.string.dashboard),getString(R.string.brief_exit_title),"1 Minute");

            }
            else if(position == 3)
            {
                AppUtils.savePreference(getActivity(), PreferenceKeys.briefTimeKey, 180000L);
                briefExitImage.setSelected(true);
                AppHelper.trackWithParams(getActivity(), getString(R.string.dashboard),getString(R.string.brief_exit_title), "3 Minute");

            }
            else if(position == 4)
            {
                AppUtils.savePreference(getActivity(), PreferenceKeys.briefTimeKey, 300000L);
                briefExitImage.setSelected(true);
                AppHelper.trackWithParams(getActivity(), getString(R.string.dashboard),getString(R.string.brief_exit_title), "5 Minute");

            }

        }
    };

    /**
     * Opens the system device-admin activation screen for DeviceAdmin by explicit component name.
     * If the launch throws, the stack trace is printed and nothing else happens.
     */
    View.OnClickListener nonRemovableClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The stored flag and the image are not changed here; NonRemovableAppReceiver sets
            // both when its broadcast reports the outcome.
            ComponentName admin = new ComponentName(getActivity(), DeviceAdmin.class);
            try {
                Intent i = new Intent();
                i.setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminAdd"));
                i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };

    /**
     * Flips the image first, then stores and tracks the new state as ON or OFF.
     */
    View.OnClickListener relockAppClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            boolean selected = relockAppImage.isSelected();
            relockAppImage.setSelected(!selected);
            if (relockAppImage.isSelected()) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.relockAppAfterScreenKey, DefaultValues.stringOne);
                AppHelper.trackWithParams(getActivity(),
                        getString(R.string.dashboard),
                        getString(R.string.relock_app),
                        "ON");
            } else {
                AppUtils.savePreference(getActivity(), PreferenceKeys.relockAppAfterScreenKey, DefaultValues.stringZero);
                AppHelper.trackWithParams(getActivity(),
                        getString(R.string.dashboard),
                        getString(R.string.relock_app),
                        "OFF");
            }
        }
    };

    /**
     * The flip must come before applyUninstallPrevention, which reads the image's new selected
     * state to decide what to store and lock.
     */
    View.OnClickListener preventUninstallClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean selected = preventUninstallImage.isSelected();
            preventUninstallImage.setSelected(!selected);
            applyUninstallPrevention();

        }
    };

    /**
     * Flip-and-save toggle; loadSettings treats an unset value as on.
     */
    View.OnClickListener patternVibrateClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean selected = patternVibrateImage.isSelected();
            patternVibrateImage.setSelected(!selected);
            if (patternVibrateImage.isSelected()) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne);
            } else {
                AppUtils.savePreference(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringZero);
            }
        }
    };

    /**
     * Same flip-and-save pattern as the vibrate toggle, also on by default when unset.
     */
    View.OnClickListener patternVisibleClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean selected = patternVisibleImage.isSelected();
            patternVisibleImage.setSelected(!selected);
            if (patternVisibleImage.isSelected()) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.lockPatternVisibleKey, DefaultValues.stringOne);
            } else {
                AppUtils.savePreference(getActivity(), PreferenceKeys.lockPatternVisibleKey, DefaultValues.stringZero);
            }
        }
    };

    /**
     * Stores the new state and tracks it. loadSettings reads it back through
     * AppUtils.isLockNewAppsOn, not by reading this key directly.
     */
    View.OnClickListener lockNewAppClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean selected = lockNewAppImage.isSelected();
            lockNewAppImage.setSelected(!selected);

            if (lockNewAppImage.isSelected()) {
                AppHelper.trackWithParams(getActivity(),
                        getString(R.string.dashboard),
                        getString(R.string.lock_new_app),
                        "ON");
                AppUtils.savePreference(getActivity(), PreferenceKeys.lockNewAppKey, DefaultValues.stringOne);


            } else {
                AppHelper.trackWithParams(getActivity(),
                        getString(R.string.dashboard),
                        getString(R.string.lock_new_app), "OFF");

                AppUtils.savePreference(getActivity(), PreferenceKeys.lockNewAppKey, DefaultValues.stringZero);
            }
        }
    };

    /**
     * Opens the hide-icon help screen and does not change the stored hide flag; HideAppReceiver
     * updates the image after an "updateHideApp" broadcast.
     */
    View.OnClickListener hideAppClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final Intent intent = new Intent(getActivity(), HideAppIconHelpActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the help activity in the
            // task instead of stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        }
    };

    /**
     * Must run before any listener fires, since every handler uses the fields assigned here. It
     * ends with applyTheme, which needs all view fields set because it calls loadSettings.
     */
    private void bindViews(View view) {
        optionPicker = new DialogHelper();
        fingerprintImage = (ImageView) view.findViewById(R.id.imgfingerprint);
        // Turning off is always allowed. Turning on is allowed only when the device has enrolled
        // fingerprints; otherwise an error dialog is shown and nothing is stored.
        fingerprintImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (fingerprintImage.isSelected()) {
                    fingerprintImage.setSelected(false);
                    AppUtils.savePreference(getActivity(), PreferenceKeys.fingerPrintKey, fingerprintImage.isSelected());
                } else if (FingerprintManagerCompat.from(getActivity()).hasEnrolledFingerprints()) {
                    // In this branch the image is unselected, so the negation always selects it
                    // and true is stored.
                    fingerprintImage.setSelected(!fingerprintImage.isSelected());
                    AppUtils.savePreference(getActivity(), PreferenceKeys.fingerPrintKey, fingerprintImage.isSelected());
                } else {
                    showFingerprintError();
                }

            }
        });

        // The row always opens the mask screen, whatever the toggle shows.
        maskLayout = (LinearLayout) view.findViewById(R.id.lnrmask);
        maskLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MagicScreenLockActivity.class);
                startActivity(intent);

            }
        });
        // Turning off clears the mask flag and its chosen screen and sets the theme-change flag.
        // Turning on goes through MagicScreenLockActivity, and onResume shows the result.
        maskImage = (ImageView) view.findViewById(R.id.imgmask);
        maskImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (maskImage.isSelected()) {
                    maskImage.setSelected(false);
                    AppUtils.savePreference(getActivity(), PreferenceKeys.maskKey, DefaultValues.stringZero);
                    AppUtils.savePreference(getActivity(), PreferenceKeys.maskFunScreenKey, "");
                    AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
                } else {
                    Intent intent = new Intent(getActivity(), MagicScreenLockActivity.class);
                    startActivity(intent);
                }
            }
        });

        foolSnooperLayout = (LinearLayout) view.findViewById(R.id.lnrfoolsnooper);
        foolSnooperLayout.setOnClickListener(foolSnooperClick);
        foolSnooperImage = (ImageView) view.findViewById(R.id.imgfoolsnooper);
        foolSnooperImage.setOnClickListener(foolSnooperImageClick);

        photoCaptureImage = (ImageView) view.findViewById(R.id.imgphotocapture);
        photoCaptureImage.setOnClickListener(photoCaptureImageClick);

        // Bound here, and not in its row's handler, because wrongAttemptClick and loadSettings
        // both write to it.
        wrongAttemptText = (TextView) view.findViewById(R.id.txtwrongattemptcount);

        photoCaptureLayout = (LinearLayout) view.findViewById(R.id.lnrphotocapture);
        photoCaptureLayout.setOnClickListener(photoCaptureClick);

        wrongAttemptLayout = (LinearLayout) view.findViewById(R.id.lnrcountwrongloginattempt);
        wrongAttemptLayout.setOnClickListener(wrongAttemptClick);

        nonRemovableLayout = (LinearLayout) view.findViewById(R.id.lnruninstallableapplock);
        nonRemovableLayout.setOnClickListener(nonRemovableClick);

        hideAppLayout = (LinearLayout) view.findViewById(R.id.lnrhideapp);
        hideAppLayout.setOnClickListener(hideAppClick);

        preventInstallLayout = (LinearLayout) view.findViewById(R.id.lnrpreventinstall);
        preventInstallLayout.setOnClickListener(preventUninstallClick);

        easyReturnLayout = (LinearLayout) view.findViewById(R.id.lnreasyreturn);
        easyReturnLayout.setOnClickListener(briefExitClick);

        relockAppLayout = (LinearLayout) view.findViewById(R.id.lnrrelockapp);
        relockAppLayout.setOnClickListener(relockAppClick);

        lockNewAppsLayout = (LinearLayout) view.findViewById(R.id.lnrlocknewapps);
        lockNewAppsLayout.setOnClickListener(lockNewAppClick);

        sleepModeLayout = (LinearLayout) view.findViewById(R.id.lnrsleepmode);
        // The request code 1010 is not handled in onActivityResult; onResume re-reads the sleep
        // flag, which keeps the toggle current after return.
        sleepModeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SleepModeActivity.class);
                getActivity().startActivityForResult(intent, 1010);
            }
        });

        powerSaveLayout = (LinearLayout) view.findViewById(R.id.lnrpowersavemode);
        // Opens accessibility settings from the fragment with request code 0, which
        // onActivityResult ignores, and starts StepWindowService at the same time. The battery
        // toggle changes only when UpdateBatteryOptimize hears "batteryoptimize".
        powerSaveLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent callAccessibilityIntent = new Intent(
                        "android.settings.ACCESSIBILITY_SETTINGS");
                startActivityForResult(callAccessibilityIntent, 0);
                getActivity().startService(new Intent(getActivity(), StepWindowService.class));
            }
        });

        LinearLayout fingerPrintLayout = (LinearLayout) view.findViewById(R.id.lnrfinger);
        // Repeats the fingerprint image handler so the row and the image behave the same; a change
        // to one must also be made in the other.
        fingerPrintLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (fingerprintImage.isSelected()) {
                    fingerprintImage.setSelected(false);
                    AppUtils.savePreference(getActivity(), PreferenceKeys.fingerPrintKey, fingerprintImage.isSelected());
                } else if (FingerprintManagerCompat.from(getActivity()).hasEnrolledFingerprints()) {
                    fingerprintImage.setSelected(!fingerprintImage.isSelected());
                    AppUtils.savePreference(getActivity(), PreferenceKeys.fingerPrintKey, fingerprintImage.isSelected());
                } else {
                    showFingerprintError();
                }

            }
        });

        // check for hiding fingerprint layout if fingerprint not available
        boolean isFingerVisible = AppUtils.getBooleanPref(getActivity(), PreferenceKeys.fingerPrintAvailableKey, false);
        // The flag defaults to false, so the fingerprint row is hidden unless availability was
        // stored as true.
        if (!isFingerVisible)
            fingerPrintLayout.setVisibility(View.GONE);

        lockTypeLayout = (LinearLayout) view.findViewById(R.id.lnrlocktype);
        lockTypeLayout.setOnClickListener(lockTypeClick);

        batteryOptimizeImage = (ImageView) view.findViewById(R.id.imgdescrease);
        batteryOptimizeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent callAccessibilityIntent = new Intent(
                        "android.settings.ACCESSIBILITY_SETTINGS");
                startActivityForResult(callAccessibilityIntent, 0);
                getActivity().startService(new Intent(getActivity(), StepWindowService.class));
            }
        });

        currentLockTypeText = (TextView) view.findViewById(R.id.txtcurrentlocktype);
        // currentLockTypeText must be assigned before this call, which writes to it.
        updateLockTypeText();

        hideAppReceiver = new HideAppReceiver();
        // Delivery is limited to senders holding AppConfig.PERMISSION_APP_BROADCAST. Each of the
        // four registrations here has a matching unregister in onDestroyView.
        getActivity().registerReceiver(hideAppReceiver, new IntentFilter("updateHideApp"), AppConfig.PERMISSION_APP_BROADCAST, null);

        lockTypeReceiver = new LockTypeReceiver();
        getActivity().registerReceiver(lockTypeReceiver, new IntentFilter("updateLockType"), AppConfig.PERMISSION_APP_BROADCAST, null);

        batteryOptimizeReceiver = new UpdateBatteryOptimize();
        getActivity().registerReceiver(batteryOptimizeReceiver, new IntentFilter("batteryoptimize"), AppConfig.PERMISSION_APP_BROADCAST, null);

        nonRemovableReceiver = new NonRemovableAppReceiver();
        getActivity().registerReceiver(nonRemovableReceiver, new IntentFilter("non_remo_app_receiver"), AppConfig.PERMISSION_APP_BROADCAST, null);

        briefExitText = (TextView) view.findViewById(R.id.txtbriefdesc);

        briefExitImage = (ImageView) view.findViewById(R.id.imgallowbrief);
        // Shares briefExitClick with the easy-return row, so both behave the same.
        briefExitImage.setOnClickListener(briefExitClick);

        securityQuestionText = (TextView) view.findViewById(R.id.txtsecurityquestion);

        securityQuestionLayout = (LinearLayout) view.findViewById(R.id.lnrsecurityquestion);
        securityQuestionLayout.setOnClickListener(securityQuestionClick);

        securityEmailLayout = (LinearLayout) view.findViewById(R.id.lnrsecurityemail);
        securityEmailLayout.setOnClickListener(securityEmailClick);
        securityEmailText = (TextView) view.findViewById(R.id.txtsecurityemail);

        nonRemovableImage = (ImageView) view.findViewById(R.id.imgnonremovableapp);
        // Shares nonRemovableClick with its row; neither path flips the image directly.
        nonRemovableImage.setOnClickListener(nonRemovableClick);

        relockAppImage = (ImageView) view.findViewById(R.id.imgrelockapp);
        relockAppImage.setOnClickListener(relockAppClick);

        patternVisibleImage = (ImageView) view.findViewById(R.id.imgpatternvisible);
        patternVisibleImage.setOnClickListener(patternVisibleClick);

        patternVibrateImage = (ImageView) view.findViewById(R.id.imgpatternvibrate);
        patternVibrateImage.setOnClickListener(patternVibrateClick);

        preventUninstallImage = (ImageView) view.findViewById(R.id.imgpreuninstall);
        preventUninstallImage.setOnClickListener(preventUninstallClick);

        lockNewAppImage = (ImageView) view.findViewById(R.id.imglocknewapp);
        lockNewAppImage.setOnClickListener(lockNewAppClick);

        hideAppImage = (ImageView) view.findViewById(R.id.imghideapp);
        hideAppImage.setOnClickListener(hideAppClick);

        sleepModeImage = (ImageView) view.findViewById(R.id.imgsleep);
        sleepModeImage.setOnClickListener(sleepModeImageClick);

        appProtectionText = (TextView) view.findViewById(R.id.txt_setting_app_protection);
        higherSecurityText = (TextView) view.findViewById(R.id.txt_higher_securty_with_fun);
        advancedProtectionText = (TextView) view.findViewById(R.id.txt_setting_advanced_protection);
        securitySettingText = (TextView) view.findViewById(R.id.txt_security_setting);
        batteryBoostersText = (TextView) view.findViewById(R.id.txt_battery_boosters);
        // Called last because loadSettings, reached through applyTheme, writes to every view field
        // set above.
        applyTheme();
    }

    /**
     * Maps the stored lock type to its label: "1" (also the default when unset) is pattern, "0"
     * PIN, "2" password, "3" picture, "4" paint. Any other value leaves the current text
     * unchanged. The preference is read again in each branch.
     */
    private void updateLockTypeText() {
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("1")) {
            currentLockTypeText.setText(getString(R.string.pattern_selected));
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("0")) {
            currentLockTypeText.setText(getString(R.string.pin_Selected));
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("2")) {
            currentLockTypeText.setText(getString(R.string.password_Selected));
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("3")) {
            currentLockTypeText.setText(getString(R.string.picture_Selected));
        } else if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("4")) {
            currentLockTypeText.setText(getString(R.string.paint_Selected));
        }
    }


    /**
     * Shown when fingerprint unlock is chosen but no fingerprint is enrolled.
     */
    private void showFingerprintError() {
        new MaterialDialog.Builder(getActivity()).title(R.string.finger_print_lock_not_set).content(R.string.no_finger_added).
                positiveText(R.string.ok).build().show();
    }

    /**
     * Reverses the picker mapping. For example, a stored 180000 shows the 3-minute text and
     * selects the toggle, while 0 or an unset value shows the 0-second text and clears it. A value
     * not in the list leaves both as they were.
     */
    private void updateBriefExitText() {

        long value = AppUtils.getLongPref(getActivity(), PreferenceKeys.briefTimeKey, 0L);
        if (value == 0) {
            briefExitText.setText(getString(R.string.brief_exit_desc_0_sec));
            briefExitImage.setSelected(false);
        }

        else if (value == 15000) {
            briefExitText.setText(getString(R.string.brief_exit_desc_15_sec));
            briefExitImage.setSelected(true);
        }

        else if (value == 30000) {
            briefExitText.setText(getString(R.string.brief_exit_desc_30_sec));
            briefExitImage.setSelected(true);
        }

        else if (value == 60000) {
            briefExitText.setText(getString(R.string.brief_exit_desc_1_min));
            briefExitImage.setSelected(true);
        }

        else if (value == 180000) {
            briefExitText.setText(getString(R.string.brief_exit_desc_3_min));
            briefExitImage.setSelected(true);
        }

        else if (value == 300000) {
            briefExitText.setText(getString(R.string.brief_exit_desc_5_min));
            briefExitImage.setSelected(true);
        }
    }

    /**
     * Copies each stored option into its view. Relock, pattern visible and pattern vibrate count
     * as on when unset; the others count as off. Some rows test for stringOne and others for
     * anything but stringZero.
     */
    private void loadSettings() {
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.foolSnooperOnOffKey, DefaultValues.stringZero).equals(
                DefaultValues.stringOne)) {
            foolSnooperImage.setSelected(true);
        } else {
            foolSnooperImage.setSelected(false);
        }


        wrongAttemptText.setText(AppUtils.getStringPref(getActivity(), PreferenceKeys.wrongAttemptCountKey, "3"));


        // Here any stored value other than stringZero counts as on, while fool snooper above is on
        // only for exactly stringOne.
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.photoCaptureIntrudersOnOffKey, DefaultValues.stringZero).equals(
                DefaultValues.stringZero)) {
            photoCaptureImage.setSelected(false);
        } else {
            photoCaptureImage.setSelected(true);
        }

        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.maskKey, DefaultValues.stringZero).equals(
                DefaultValues.stringZero)) {
            maskImage.setSelected(false);
        } else {
            maskImage.setSelected(true);
        }

        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.sleepModeKey, DefaultValues.stringZero).equals(
                DefaultValues.stringZero)) {
            sleepModeImage.setSelected(false);
        } else {
            sleepModeImage.setSelected(true);
        }

        // Shows the saved question when there is one, otherwise the prompt to set it.
        if (!AppUtils.getStringPref(getActivity(), PreferenceKeys.securityQuestionKey, "").equals(
                "")) {
            securityQuestionText.setText("" + AppUtils.getStringPref(getActivity(), PreferenceKeys.securityQuestionKey, ""));
        } else {
            securityQuestionText.setText(getResources().getString(R.string.set_question_desc));
        }

        fingerprintImage.setSelected(AppUtils.getBooleanPref(getActivity(), PreferenceKeys.fingerPrintKey, false));

        if (AppUtils.getBooleanPref(getActivity(), PreferenceKeys.batteryOptimizeKey, false)) {
            batteryOptimizeImage.setSelected(true);
        } else {
            batteryOptimizeImage.setSelected(false);
        }

        if (!AppUtils.getStringPref(getActivity(), PreferenceKeys.emailKey, "").equals(
                "")) {
            securityEmailText.setText("" + AppUtils.getStringPref(getActivity(), PreferenceKeys.emailKey, ""));
        } else {
            securityEmailText.setText(getResources().getString(R.string.set_email));
        }

        // Despite its name, the variable holds the lock-new-apps state from
        // AppUtils.isLockNewAppsOn.
        boolean isDefaultTheme = AppUtils.isLockNewAppsOn(getActivity());
        if (isDefaultTheme) {
            lockNewAppImage.setSelected(true);
        } else {
            lockNewAppImage.setSelected(false);
        }


        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.nonRemovableAppLockKey, DefaultValues.stringZero).equals(
                DefaultValues.stringOne)) {
            nonRemovableImage.setSelected(true);
        } else {
            nonRemovableImage.setSelected(false);
        }


        // Defaults to stringOne, so relock after screen off shows as on until the user turns it
        // off.
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.relockAppAfterScreenKey, DefaultValues.stringOne).equals(DefaultValues.stringOne)) {
            relockAppImage.setSelected(true);
        } else {
            relockAppImage.setSelected(false);
        }

        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockPatternVisibleKey, DefaultValues.stringOne).equals(
                DefaultValues.stringOne)) {
            patternVisibleImage.setSelected(true);
        } else {
            patternVisibleImage.setSelected(false);
        }


        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne).equals(
                DefaultValues.stringOne)) {
            patternVibrateImage.setSelected(true);
        } else {
            patternVibrateImage.setSelected(false);
        }


        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.preventUninstallAppKey, DefaultValues.stringZero).equals(
                DefaultValues.stringOne)) {
            preventUninstallImage.setSelected(true);
        } else {
            preventUninstallImage.setSelected(false);
        }


        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.hideAppKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
            hideAppImage.setSelected(true);
        } else {
            hideAppImage.setSelected(false);
        }

        // Run last so the brief exit text and toggle follow the same stored delay.
        updateBriefExitText();
    }

    /**
     * Stores and tracks the prevent-uninstall state, then adds or removes two package installer
     * names in the local_lock_app_list table. AppLockService is told about each change, and
     * settings locking is re-applied. Callers must flip preventUninstallImage first, because its
     * state decides every step.
     */
    private void applyUninstallPrevention() {
        if (preventUninstallImage.isSelected()) {
            AppUtils.savePreference(getActivity(), PreferenceKeys.preventUninstallAppKey, DefaultValues.stringOne);
            AppHelper.trackWithParams(getActivity(),
                    getString(R.string.dashboard),
                    getString(R.string.prevent_uninstall),
                    "ON");
        } else {
            AppUtils.savePreference(getActivity(), PreferenceKeys.preventUninstallAppKey, DefaultValues.stringZero);
            AppHelper.trackWithParams(getActivity(),
                    getString(R.string.dashboard),
                    getString(R.string.prevent_uninstall),
                    "OFF");
        }

        // A database handle is opened for this call only and closed at the end.
        LockDatabase lockDatabase = new LockDatabase(getActivity());
        lockDatabase.open();

        if (preventUninstallImage.isSelected()) {
            ContentValues values = new ContentValues();
            values.put(DbColumns.packageNameColumn, "com.google.android.packageinstaller");
            lockDatabase.insert("local_lock_app_list", values);
            // updateLockedList gets false after a package is added to the table and true after it
            // is removed, pairing each change with the in-memory list.
            AppLockService.updateLockedList("com.google.android.packageinstaller", false);

            ContentValues valuesSecond = new ContentValues();
            valuesSecond.put(DbColumns.packageNameColumn, "com.android.packageinstaller");
            lockDatabase.insert("local_lock_app_list", valuesSecond);
            AppLockService.updateLockedList("com.android.packageinstaller", false);

        } else {
            lockDatabase.delete("local_lock_app_list", DbColumns.packageNameColumn + " == '" + "com.google.android.packageinstaller" + "'");
            AppLockService.updateLockedList("com.google.android.packageinstaller", true);

            lockDatabase.delete("local_lock_app_list", DbColumns.packageNameColumn + " == '" + "com.android.packageinstaller" + "'");
            AppLockService.updateLockedList("com.android.packageinstaller", true);

        }
        // Runs after both branches, so settings locking is re-applied whether uninstall prevention
        // was turned on or off.
        AppLockService.ensureSettingsLocked();
        lockDatabase.close();
    }


    /**
     * The header text views are null-checked, so a call before bindViews skips them. The image
     * calls would then throw, the catch logs the error, and loadSettings is skipped.
     */
    public void applyTheme() {
        if (higherSecurityText != null)
            higherSecurityText.setTextColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));

        if (appProtectionText != null)
            appProtectionText.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));

        if (advancedProtectionText != null)
            advancedProtectionText.setTextColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));

        if (securitySettingText != null)
            securitySettingText.setTextColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));

        if (batteryBoostersText != null)
            batteryBoostersText.setTextColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));

        // Every toggle gets the same on/off drawable so its selected state shows as on or off.
        try {
            patternVisibleImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
            patternVibrateImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
            lockNewAppImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
            relockAppImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));

            briefExitImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
            preventUninstallImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
            maskImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));

            foolSnooperImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
            photoCaptureImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));

            hideAppImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
            nonRemovableImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));

            fingerprintImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
            batteryOptimizeImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
            sleepModeImage.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));

            // Inside the try, so a failure while setting any drawable also skips loading the
            // stored state.
            loadSettings();

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Reloads settings only for RESULT_OK with request code 101. Code 0 from the accessibility
     * settings launches, and any other code, only gets logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ErrorLogger.logError("requestCode", "requestCode " + requestCode);
        ErrorLogger.logError("resultCode", "resultCode " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101) {
                loadSettings();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With a null parent, the XML root's layout parameters are not generated for the
        // container; bindViews then wires the inflated tree.
        View view = inflater.inflate(R.layout.fragment_general, null);

        bindViews(view);

        return view;
    }

    /**
     * Removes the four receivers registered in bindViews. They share one try block, so an
     * exception from one call skips the unregister calls after it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getActivity().unregisterReceiver(nonRemovableReceiver);
            getActivity().unregisterReceiver(lockTypeReceiver);
            getActivity().unregisterReceiver(batteryOptimizeReceiver);
            getActivity().unregisterReceiver(hideAppReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Refreshes only the options changed on other screens without a broadcast: sleep mode,
        // photo capture, fool snooper, mask and the security question. Other rows rely on
        // loadSettings or a receiver.
        super.onResume();
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.sleepModeKey, DefaultValues.stringZero).equals(
                DefaultValues.stringZero)) {
            sleepModeImage.setSelected(false);
        } else {
            sleepModeImage.setSelected(true);
        }

        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.photoCaptureIntrudersOnOffKey, DefaultValues.stringZero).equals(
                DefaultValues.stringOne)) {
            photoCaptureImage.setSelected(true);
        } else {
            photoCaptureImage.setSelected(false);
        }
        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.foolSnooperOnOffKey, DefaultValues.stringZero).equals(
                DefaultValues.stringOne)) {
            foolSnooperImage.setSelected(true);
        } else {
            foolSnooperImage.setSelected(false);
        }

        if (AppUtils.getStringPref(getActivity(), PreferenceKeys.maskKey, DefaultValues.stringZero).equals(
                DefaultValues.stringZero)) {
            maskImage.setSelected(false);
        } else {
            maskImage.setSelected(true);
        }

        if (!AppUtils.getStringPref(getActivity(), PreferenceKeys.securityQuestionKey, "").equals(
                "")) {
            securityQuestionText.setText("" + AppUtils.getStringPref(getActivity(), PreferenceKeys.securityQuestionKey, ""));
        } else {
            securityQuestionText.setText(getResources().getString(R.string.set_question_desc));
        }

    }

    /**
     * Re-reads the lock type when an "updateLockType" broadcast arrives; the intent's contents are
     * not used.
     */
    private class LockTypeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLockTypeText();
        }

    }

    /**
     * Acts only when the intent carries an "OnOrOff" extra. A value equal to stringOne stores and
     * shows on; any other value stores and shows off. Each outcome is tracked.
     */
    public class NonRemovableAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.logError("OnOrOff", "OnOrOff" + intent.hasExtra("OnOrOff"));
            if (intent.hasExtra("OnOrOff")) {

                if (intent.getStringExtra("OnOrOff").equals(DefaultValues.stringOne)) {
                    // The preference is saved with the receiver's context, while tracking uses the
                    // fragment's activity.
                    AppUtils.savePreference(context, PreferenceKeys.nonRemovableAppLockKey, DefaultValues.stringOne);
                    nonRemovableImage.setSelected(true);
                    AppHelper.trackWithParams(getActivity(),
                            getString(R.string.dashboard),
                            getString(R.string.non_removable_app),
                            "ON");
                } else {
                    AppUtils.savePreference(context, PreferenceKeys.nonRemovableAppLockKey, DefaultValues.stringZero);
                    AppHelper.trackWithParams(getActivity(),
                            getString(R.string.dashboard),
                            getString(R.string.non_removable_app),
                            "OFF");
                    nonRemovableImage.setSelected(false);
                }
            }
        }
    }

    /**
     * The broadcast carries no data that is used; the toggle is set from the stored
     * batteryOptimizeKey flag.
     */
    public class UpdateBatteryOptimize extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (AppUtils.getBooleanPref(getActivity(), PreferenceKeys.batteryOptimizeKey, false)) {
                batteryOptimizeImage.setSelected(true);
            } else {
                batteryOptimizeImage.setSelected(false);
            }
        }

    }

    /**
     * Sets the hide-app toggle from the stored flag, which is on only for exactly stringOne.
     */
    private class HideAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.getStringPref(getActivity(), PreferenceKeys.hideAppKey, DefaultValues.stringZero).equals(DefaultValues.stringOne)) {
                hideAppImage.setSelected(true);
            } else {
                hideAppImage.setSelected(false);
            }

        }
    }

    /**
     * Callback for the security email dialog in DialogHelper; emailListener is its only
     * implementation in this fragment.
     */
    public interface EmailListener {
        void onEmailEntered(String email);
    }

    /**
     * Callback for the brief exit picker: the shown label and the zero-based index that
     * briefExitListener maps to a delay.
     */
    public interface BriefExitPicker {
        void onBriefExitSelected(String text, int position);
    }
}
