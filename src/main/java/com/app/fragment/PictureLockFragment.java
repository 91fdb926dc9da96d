/*
 * Shows the picture-lock settings screen: a theme preview, an applied badge, a touch-point
 * visibility toggle, a touch-count picker and a button that sets or changes the picture lock.
 * onCreateView inflates the layout, and initViews binds each view, reads saved preferences and
 * registers two broadcast receivers. It then picks one of two states: the normal state built by
 * updateAppliedState, or an update-theme state when the saved theme package is reported as old.
 * The applied flag, derived from the stored lock type "3", decides both the button label and which
 * activity the button opens. The receivers update the UI and preferences when broadcasts arrive,
 * and onDestroyView unregisters them.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;
import com.ixnotix.applock.ChangePictureLockActivity;
import com.ixnotix.applock.CreatePictureLockActivity;
import com.ixnotix.applock.LockTypeActivity;
import com.ixnotix.applock.R;

//this class contains picture lock theme info
public class PictureLockFragment extends Fragment {

    private TextView updateThemeText, changePasswordText;
    private LinearLayout touchVisibleLayout, touchLayout;

    private ImageView touchVisibleToggle;
    private TextView touchPointText;
    /**
     * Both receivers are created and registered in initViews and unregistered in onDestroyView, so
     * they are tied to the fragment's view rather than to the fragment.
     */
    private AppliedReceiver appliedReceiver;
    private TouchPointReceiver touchPointReceiver;

    private ImageView themeImage;
    private ImageView appliedImage;

    private LinearLayout configurationLayout;
    private LinearLayout configurationHintLayout;
    private TextView configurationsText;


    /**
     * True only while the stored lock type is "3"; set by updateAppliedState and AppliedReceiver,
     * cleared by resetConfiguration, and read by changePasswordClickListener to choose between the
     * create and change screens.
     */
    private boolean applied = false;

    private void initViews(View view) {
        updateThemeText = (TextView) view.findViewById(R.id.txtupdatetheme);
        updateThemeText.setVisibility(View.GONE);

        //This is touch visible operations
        touchVisibleToggle = (ImageView) view.findViewById(R.id.imgtouchvisible);

        // Defaults to visible when the preference was never saved; applyTheme later reapplies the
        // same selection after swapping the drawable.
        boolean isTouchVisible = AppUtils.getBooleanPref(getActivity(), PreferenceKeys.touchPointVisibleKey, true);
        if (isTouchVisible) {
            touchVisibleToggle.setSelected(true);
        } else {
            touchVisibleToggle.setSelected(false);
        }

        touchVisibleLayout = (LinearLayout) view.findViewById(R.id.lnrtouchvisible);
        touchVisibleLayout.setOnClickListener(touchVisibleClickListener);

        touchPointReceiver = new TouchPointReceiver();
        // Registered with the app's broadcast permission, so only senders holding it can deliver
        // UpdateTouchPointText to this receiver.
        getActivity().registerReceiver(touchPointReceiver, new IntentFilter("UpdateTouchPointText"), AppConfig.PERMISSION_APP_BROADCAST, null);

        touchPointText = (TextView) view.findViewById(R.id.txttouch);

        // The touch count is stored as a string, with "3" shown when none has been saved.
        touchPointText.setText(AppUtils.getStringPref(getActivity(), PreferenceKeys.touchNumberKey, "3"));

        //Section to set touch points
        touchLayout = (LinearLayout) view.findViewById(R.id.lnrtouch);
        touchLayout.setOnClickListener(touchPointClickListener);

        //Config Layout for selected config like touch size
        configurationLayout = (LinearLayout) view.findViewById(R.id.lnrconfiguration);
        // Starts hidden; updateAppliedState shows it only when picture lock is applied, while the
        // hint layout stays visible in every state.
        configurationLayout.setVisibility(View.GONE);
        configurationHintLayout = (LinearLayout) view.findViewById(R.id.lnrconfiguration_hint);
        configurationHintLayout.setVisibility(View.VISIBLE);
        appliedReceiver = new AppliedReceiver();
        getActivity().registerReceiver(appliedReceiver, new IntentFilter("updatePictureApplied"), AppConfig.PERMISSION_APP_BROADCAST, null);

        changePasswordText = (TextView) view.findViewById(R.id.txtchangepassword);
        changePasswordText.setOnClickListener(changePasswordClickListener);

        themeImage = (ImageView) view.findViewById(R.id.imgtheme);
        appliedImage = (ImageView) view.findViewById(R.id.imgapplied);

        // With an old theme installed, the button is relabeled please_update_theme, and
        // changePasswordClickListener matches that exact text to open the store page instead of a
        // lock screen.
        boolean isOldThemeInstalled = AppUtils.isOldThemeInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity()));
        if (!isOldThemeInstalled) {
            updateThemeText.setVisibility(View.GONE);
            appliedImage.setVisibility(View.VISIBLE);
            // Runs only after themeImage, appliedImage and changePasswordText are bound, because
            // it writes to all of them.
            updateAppliedState();
        } else {
            changePasswordText.setText(R.string.please_update_theme);
            updateThemeText.setVisibility(View.VISIBLE);
            appliedImage.setVisibility(View.INVISIBLE);
        }
        configurationsText = (TextView) view.findViewById(R.id.txt_Configurations);
        // configurationsText is bound just before this call; applyTheme skips it and
        // changePasswordText when either is null.
        applyTheme();
    }

    /**
     * Colors the button and heading from the active theme and gives the toggle the theme's on/off
     * drawable; the selection is reapplied from preferences after the drawable is replaced so the
     * image reflects the stored state.
     */
    private void applyTheme() {
        //This is update theme layout
        if (changePasswordText != null) {
            changePasswordText.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (configurationsText != null) {
            configurationsText.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));
        }
        touchVisibleToggle.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
        boolean isTouchVisible = AppUtils.getBooleanPref(getActivity(), PreferenceKeys.touchPointVisibleKey, true);
        if (isTouchVisible) {
            touchVisibleToggle.setSelected(true);
        } else {
            touchVisibleToggle.setSelected(false);
        }

    }

    /**
     * Loads the picture screenshot from the saved theme package, or from this app's own package
     * when the saved package is an empty string, then derives applied from the stored lock type.
     * For example "3" shows the applied badge, labels the button change_touch_point and shows the
     * configuration layout; any other value, including the default "1", clears the badge and hides
     * that layout.
     */
    private void updateAppliedState() {
        Drawable d;
        String pkg = "";
        if (AppUtils.getSavedThemePackage(getActivity()).equals("")) {
            pkg = getActivity().getPackageName();
        } else {
            pkg = AppUtils.getSavedThemePackage(getActivity());
        }
        d = AppUtils.getPackageDrawable(getActivity(),pkg, "screenshot_picture");
        if (d !=null) {
            themeImage.setImageDrawable(d);
        } else {
            // Resource id 0 clears the image when the package has no screenshot_picture drawable.
            themeImage.setImageResource(0);
        }

        String lockType = AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1");
        if (lockType.equals("3")) {
            appliedImage.setBackgroundResource(R.drawable.lbl_applied);
            applied = true;
        } else {
            appliedImage.setBackgroundResource(0);
            applied = false;
        }
        if (applied) {
            changePasswordText.setText(getString(R.string.change_touch_point));
            configurationLayout.setVisibility(View.VISIBLE);
            configurationHintLayout.setVisibility(View.VISIBLE);
        } else {
            changePasswordText.setText(getString(R.string.set_touch_point));
            configurationLayout.setVisibility(View.GONE);
            configurationHintLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the lock as not applied in the UI only: it clears the badge and flag, hides the
     * configuration layout and relabels the button set_touch_point, leaving the stored lock type
     * unchanged.
     */
    public void resetConfiguration() {
        configurationLayout.setVisibility(View.GONE);
        configurationHintLayout.setVisibility(View.VISIBLE);
        appliedImage.setBackgroundResource(0);
        applied = false;
        if (applied) {
            configurationLayout.setVisibility(View.VISIBLE);
            configurationHintLayout.setVisibility(View.VISIBLE);
            changePasswordText.setText(getString(R.string.change_touch_point));
        } else {
            configurationLayout.setVisibility(View.GONE);
            configurationHintLayout.setVisibility(View.VISIBLE);
            changePasswordText.setText(getString(R.string.set_touch_point));
        }
    }

    //click listener for touch point visibility
    View.OnClickListener touchVisibleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Flips the toggle and stores the new value, so the preference always mirrors the
            // selection shown.
            if (touchVisibleToggle.isSelected()) {
                touchVisibleToggle.setSelected(false);
                AppUtils.savePreference(getActivity(), PreferenceKeys.touchPointVisibleKey, false);
            } else {
                touchVisibleToggle.setSelected(true);
                AppUtils.savePreference(getActivity(), PreferenceKeys.touchPointVisibleKey, true);
            }
        }
    };

    //click listener for setting touch points
    View.OnClickListener touchPointClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Offers the counts from R.array.touch_items; when picture lock is applied the chosen
            // item text is parsed as an integer, so those items must be numeric.
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.select_touch)
                    .items(R.array.touch_items)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            // The stored count is parsed as an integer, with "3" used when unset.
                            int extraNumber = Integer.parseInt(AppUtils.getStringPref(getActivity(), PreferenceKeys.touchNumberKey, "3"));
                            String lockType = AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1");
                            if (lockType.equals("3")) { // Picture Lock is enabled
                                // Picking the stored count again just re-saves it. Picking a
                                // different one, say 4 when 3 is stored, opens
                                // CreatePictureLockActivity with change set to "4" while the label
                                // stays 3; it changes only when an UpdateTouchPointText broadcast
                                // later carries a point value.
                                if (extraNumber == Integer.parseInt(charSequence.toString())) {
                                    touchPointText.setText(charSequence.toString());
                                    //save touch points to preference
                                    AppUtils.savePreference(getActivity(), PreferenceKeys.touchNumberKey, touchPointText.getText().toString().trim());
                                    materialDialog.dismiss();

                                } else {
                                    Intent createPictureIntent = new Intent(getActivity(), CreatePictureLockActivity.class);
                                    createPictureIntent.putExtra("apply", "apply");
                                    createPictureIntent.putExtra("change", charSequence.toString());
                                    startActivity(createPictureIntent);
                                }
                            } else { // Picture Lock is not enabled
                                // Without picture lock applied, the chosen count is shown and
                                // saved directly, with no re-creation step.
                                touchPointText.setText(charSequence.toString());
                                //save touch points to preference
                                AppUtils.savePreference(getActivity(), PreferenceKeys.touchNumberKey, touchPointText.getText().toString().trim());
                                materialDialog.dismiss();
                            }
                        }
                    })
                    .show();
        }
    };

    //click listener for setting or changing password
    View.OnClickListener changePasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The button label doubles as the mode switch: only the update-theme text set in
            // initViews leads to the store page.
            if (changePasswordText.getText().toString().trim().equals(getString(R.string.please_update_theme))) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Opens the store listing for the saved theme package and then finishes the
                    // host activity; an exception from starting it, such as no handler for market
                    // links, is caught and logged.
                    i.setData(Uri.parse("market://details?id=" + AppUtils.getSavedThemePackage(getActivity())));
                    startActivity(i);
                    getActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Not applied opens the create screen with the apply extra; applied opens the
                // change screen.
                if (!applied) {
                    Intent createPictureIntent = new Intent(getActivity(), CreatePictureLockActivity.class);
                    createPictureIntent.putExtra("apply", "apply");
                    startActivity(createPictureIntent);
                } else {
                    startActivity(new Intent(getActivity(), ChangePictureLockActivity.class));
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no root, so the container supplies no layout params; initViews must run
        // before the view is returned because listeners and receivers are set up there.
        View view = inflater.inflate(R.layout.picture_fragment, null);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering pairs with the registrations made in initViews; any exception is caught
        // and logged.
        try {
            getActivity().unregisterReceiver(appliedReceiver);
            getActivity().unregisterReceiver(touchPointReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //receiver to update apply status in ui dynamically
    private class AppliedReceiver extends BroadcastReceiver {

        /**
         * On an updatePictureApplied broadcast, stores lock type "3", shows the badge and asks the
         * host to refresh the pin, pattern, password and paint lock screens, so the host must be a
         * LockTypeActivity for the casts to succeed. It then broadcasts updateLockTypeHome under
         * the same permission.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.savePreference(getActivity(), PreferenceKeys.lockTypeKey, "3");
            appliedImage.setBackgroundResource(R.drawable.lbl_applied);
            ((LockTypeActivity) getActivity()).refreshPinLock();
            ((LockTypeActivity) getActivity()).refreshPatternLock();
            ((LockTypeActivity) getActivity()).refreshPasswordLock();
            ((LockTypeActivity) getActivity()).refreshPaintLock();

            // Always true at this point, so the configuration layout is shown and the button reads
            // change_touch_point.
            applied = true;
            if (applied) {
                configurationLayout.setVisibility(View.VISIBLE);
                configurationHintLayout.setVisibility(View.VISIBLE);
                changePasswordText.setText(getString(R.string.change_touch_point));
            } else {
                configurationLayout.setVisibility(View.GONE);
                configurationHintLayout.setVisibility(View.VISIBLE);
                changePasswordText.setText(getString(R.string.set_touch_point));
            }
            getActivity().sendBroadcast(new Intent("updateLockTypeHome"), AppConfig.PERMISSION_APP_BROADCAST);
        }
    }

    //receiver to update touch point extra number
    private class TouchPointReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a point extra are ignored; otherwise the value is shown and saved
            // as the new touch count.
            if (intent.getStringExtra("point") != null) {
                touchPointText.setText(intent.getStringExtra("point"));
                AppUtils.savePreference(getActivity(), PreferenceKeys.touchNumberKey, touchPointText.getText().toString().trim());
            }
        }

    }
}
