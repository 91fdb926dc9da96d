/*
 * Shows the PIN-lock settings screen: a theme preview, an applied badge, a vibration toggle and a
 * button that sets or changes the PIN. initViews binds the views, registers a receiver for
 * updatePinApplied and chooses between the normal state built by updateAppliedState and an
 * update-theme state when the saved theme package is reported as old. The applied flag follows the
 * stored lock type "0" and selects which PIN activity the button opens. When the receiver fires it
 * stores "0", refreshes the other lock screens through the host activity and notifies the home
 * screen.
 */
package com.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.PreferenceKeys;
import com.ixnotix.applock.ChangePinActivity;
import com.ixnotix.applock.CreatePinActivity;
import com.ixnotix.applock.LockTypeActivity;
import com.ixnotix.applock.R;

//this class contains pin lock theme info
public class PinLockFragment extends Fragment {

    private TextView updateThemeText, changePinText;
    private FrameLayout appliedFrame;
    private ImageView vibrateToggle;
    private AppliedReceiver appliedReceiver;

    private ImageView themeImage;
    private ImageView appliedImage;

    private LinearLayout configurationLayout;
    private LinearLayout configurationHintLayout;
    private TextView configurationsText;


    /**
     * True only while the stored lock type is "0"; set by updateAppliedState and AppliedReceiver,
     * cleared by resetConfiguration, and read by changePinClickListener.
     */
    private boolean applied = false;

    private void initViews(View view) {
        configurationLayout = (LinearLayout) view.findViewById(R.id.lnrconfiguration);
        // Starts hidden until updateAppliedState finds the PIN lock applied; the hint layout stays
        // visible in every state.
        configurationLayout.setVisibility(View.GONE);
        configurationHintLayout = (LinearLayout) view.findViewById(R.id.lnrconfiguration_hint);
        configurationHintLayout.setVisibility(View.VISIBLE);
        updateThemeText = (TextView) view.findViewById(R.id.txtupdatetheme);
        updateThemeText.setVisibility(View.GONE);

        //This is vibration operations
        vibrateToggle = (ImageView) view.findViewById(R.id.imgpatternvibrate);
        vibrateToggle.setOnClickListener(vibrateClickListener);

        appliedFrame = (FrameLayout) view.findViewById(R.id.frmapplied);


        changePinText = (TextView) view.findViewById(R.id.txtchangepin);
        changePinText.setOnClickListener(changePinClickListener);

        themeImage = (ImageView) view.findViewById(R.id.imgtheme);
        appliedImage = (ImageView) view.findViewById(R.id.imgapplied);
        appliedReceiver = new AppliedReceiver();
        // Registered with the app's broadcast permission, so only senders holding it can deliver
        // updatePinApplied.
        getActivity().registerReceiver(appliedReceiver, new IntentFilter("updatePinApplied"), AppConfig.PERMISSION_APP_BROADCAST, null);

        // With an old theme installed, the badge is hidden and the button reads
        // please_update_theme, which changePinClickListener matches to open the store page.
        boolean isOldThemeInstalled = AppUtils.isOldThemeInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity()));
        if (!isOldThemeInstalled) {
            updateThemeText.setVisibility(View.GONE);
            appliedImage.setVisibility(View.VISIBLE);
            updateAppliedState();
        } else {
            changePinText.setText(R.string.please_update_theme);
            updateThemeText.setVisibility(View.VISIBLE);
            appliedImage.setVisibility(View.INVISIBLE);
        }
        configurationsText = (TextView) view.findViewById(R.id.txt_Configurations);
        applyTheme();
    }

    /**
     * The toggle's drawable is replaced first and its selection is then reapplied from the stored
     * vibrate status, with STATUS_VIBRATE_ON assumed when nothing is saved.
     */
    private void applyTheme() {
        //This is update theme layout
        if (changePinText != null) {
            changePinText.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (configurationsText != null) {
            configurationsText.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));
        }
        vibrateToggle.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
        String lockPatternVibrate = AppUtils.getStringPref(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.STATUS_VIBRATE_ON);

        if (lockPatternVibrate.equals(DefaultValues.STATUS_VIBRATE_ON)) {
            vibrateToggle.setSelected(true);
        } else {
            vibrateToggle.setSelected(false);
        }
    }

    /**
     * Resolves the theme package as this app's own package when the saved one is an empty string,
     * re-syncs the vibrate toggle, loads the screenshot_pin preview, then sets applied from the
     * lock type. For example "0" shows the badge, the change_pin label and the configuration
     * layout; the default "1" clears the badge, shows set_pin and hides the layout.
     */
    private void updateAppliedState() {
        Drawable d;
        String pkg = "";
        if (AppUtils.getSavedThemePackage(getActivity()).equals("")) {
            pkg = getActivity().getPackageName();
        } else {
            pkg = AppUtils.getSavedThemePackage(getActivity());
        }

        //get vibrate status
        String lockPatternVibrate = AppUtils.getStringPref(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.STATUS_VIBRATE_ON);
        if (lockPatternVibrate.equals(DefaultValues.STATUS_VIBRATE_ON)) {
            vibrateToggle.setSelected(true);
        } else {
            vibrateToggle.setSelected(false);
        }

        d = AppUtils.getPackageDrawable(getActivity(),pkg, "screenshot_pin");
        if (d !=null) {
            themeImage.setImageDrawable(d);
        } else {
            // Resource id 0 clears the preview when the package has no screenshot_pin drawable.
            themeImage.setImageResource(0);
        }

        String lockType = AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1");
        if (lockType.equals("0")) {
            appliedImage.setBackgroundResource(R.drawable.lbl_applied);
            applied = true;
        } else {
            applied = false;
            appliedImage.setBackgroundResource(0);
        }
        if (applied) {
            changePinText.setText(getString(R.string.change_pin));
            configurationLayout.setVisibility(View.VISIBLE);
            configurationHintLayout.setVisibility(View.VISIBLE);
        } else {
            changePinText.setText(getString(R.string.set_pin));
            configurationLayout.setVisibility(View.GONE);
            configurationHintLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * UI-only reset: clears the badge and flag, restores the set_pin label and hides the
     * configuration layout, leaving the stored lock type unchanged.
     */
    public void resetConfiguration() {
        appliedImage.setBackgroundResource(0);
        applied = false;
        if (applied) {
            changePinText.setText(getString(R.string.change_pin));
            configurationLayout.setVisibility(View.VISIBLE);
            configurationHintLayout.setVisibility(View.VISIBLE);
        } else {
            changePinText.setText(getString(R.string.set_pin));
            configurationLayout.setVisibility(View.GONE);
            configurationHintLayout.setVisibility(View.VISIBLE);
        }
    }


    View.OnClickListener vibrateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The selection is flipped first, and the stored value is then derived from the new
            // selection as STATUS_VIBRATE_ON or STATUS_VIBRATE_OFF.
            if (vibrateToggle.isSelected()) {
                vibrateToggle.setSelected(false);
            } else {
                vibrateToggle.setSelected(true);
            }
            if (vibrateToggle.isSelected()) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.STATUS_VIBRATE_ON);
            } else {
                AppUtils.savePreference(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.STATUS_VIBRATE_OFF);
            }
        }
    };

    View.OnClickListener changePinClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The label text selects the mode, matching the please_update_theme text set in
            // initViews.
            if (changePinText.getText().toString().trim().equals(getString(R.string.please_update_theme))) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=" + AppUtils.getSavedThemePackage(getActivity())));
                    // Opens the store listing for the saved theme package and finishes the host;
                    // an exception from starting it is caught and logged.
                    startActivity(i);
                    getActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Not applied opens the create screen with the apply extra; applied opens the
                // change screen.
                if (!applied) {
                    Intent createPinIntent = new Intent(getActivity(), CreatePinActivity.class);
                    createPinIntent.putExtra("apply", "apply");
                    startActivity(createPinIntent);
                } else {
                    startActivity(new Intent(getActivity(), ChangePinActivity.class));
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no root; initViews must run before returning because it binds views and
        // registers the receiver.
        View view = inflater.inflate(R.layout.pinlockfragment, null);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Pairs with the registration in initViews; any exception is caught and logged.
            getActivity().unregisterReceiver(appliedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //receiver to update apply status in ui dynamically
    private class AppliedReceiver extends BroadcastReceiver {

        /**
         * On an updatePictureApplied-style broadcast for the PIN, stores lock type "0", shows the
         * badge and asks the host to refresh the pattern, password, picture and paint lock
         * screens, so the host must be a LockTypeActivity. It then broadcasts updateLockTypeHome
         * under the app permission.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.savePreference(getActivity(), PreferenceKeys.lockTypeKey, "0");
            appliedImage.setBackgroundResource(R.drawable.lbl_applied);
            ((LockTypeActivity) getActivity()).refreshPatternLock();
            ((LockTypeActivity) getActivity()).refreshPasswordLock();
            ((LockTypeActivity) getActivity()).refreshPictureLock();
            ((LockTypeActivity) getActivity()).refreshPaintLock();

            // Always true at this point, so the button reads change_pin and the configuration
            // layout is shown.
            applied = true;
            if (applied) {
                changePinText.setText(getString(R.string.change_pin));
                configurationLayout.setVisibility(View.VISIBLE);
                configurationHintLayout.setVisibility(View.VISIBLE);
            } else {
                changePinText.setText(getString(R.string.set_pin));
                configurationLayout.setVisibility(View.GONE);
                configurationHintLayout.setVisibility(View.VISIBLE);
            }
            getActivity().sendBroadcast(new Intent("updateLockTypeHome"), AppConfig.PERMISSION_APP_BROADCAST);
        }
    }
}
