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

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;
import com.ixnotix.applock.LockTypeActivity;
import com.ixnotix.applock.R;

//shared body of the lock type fragments: theme preview, applied state and the set/change button
public abstract class LockTypeFragment extends Fragment {

    private final String lockType;
    private final String previewDrawableName;
    private final String appliedAction;
    private final int setTextId, changeTextId;
    private final Class<?> createActivity, changeActivity;

    private TextView updateThemeText, changeLockText;
    private AppliedReceiver appliedReceiver;

    private ImageView themeImage;
    private ImageView appliedImage;

    protected LinearLayout configurationLayout;
    protected LinearLayout configurationHintLayout;
    private TextView configurationsText;


    private boolean applied = false;

    /**
     * @param lockType            lock type code saved under PreferenceKeys.lockTypeKey
     * @param previewDrawableName theme drawable shown as preview
     * @param appliedAction       broadcast action telling that this lock type was applied
     */
    protected LockTypeFragment(String lockType, String previewDrawableName, String appliedAction, int setTextId, int changeTextId,
                               Class<?> createActivity, Class<?> changeActivity) {
        this.lockType = lockType;
        this.previewDrawableName = previewDrawableName;
        this.appliedAction = appliedAction;
        this.setTextId = setTextId;
        this.changeTextId = changeTextId;
        this.createActivity = createActivity;
        this.changeActivity = changeActivity;
    }

    /**
     * Resets the fragments of the other lock types once this one is applied.
     */
    protected abstract void refreshOtherLocks(LockTypeActivity activity);

    /**
     * Binds the views of the configuration block, if any.
     */
    protected void initConfiguration(View view) {
    }

    /**
     * Applies theme and saved state to the configuration block, if any.
     */
    protected void applyConfigurationTheme() {
    }

    /**
     * Shows the configuration block for the applied state; by default there is no configuration for the lock type.
     */
    protected void showConfiguration(boolean applied) {
        configurationLayout.setVisibility(View.GONE);
        configurationHintLayout.setVisibility(View.VISIBLE);
    }

    private void initViews(View view) {
        configurationLayout = (LinearLayout) view.findViewById(R.id.lnrconfiguration);
        configurationLayout.setVisibility(View.GONE);
        configurationHintLayout = (LinearLayout) view.findViewById(R.id.lnrconfiguration_hint);
        configurationHintLayout.setVisibility(View.VISIBLE);
        updateThemeText = (TextView) view.findViewById(R.id.txtupdatetheme);
        updateThemeText.setVisibility(View.GONE);

        initConfiguration(view);

        changeLockText = (TextView) view.findViewById(R.id.txtchangepin);
        changeLockText.setOnClickListener(changeLockClickListener);

        themeImage = (ImageView) view.findViewById(R.id.imgtheme);
        appliedImage = (ImageView) view.findViewById(R.id.imgapplied);
        appliedReceiver = new AppliedReceiver();
        getActivity().registerReceiver(appliedReceiver, new IntentFilter(appliedAction), AppConfig.PERMISSION_APP_BROADCAST, null);

        boolean isOldThemeInstalled = AppUtils.isOldThemeInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity()));
        if (!isOldThemeInstalled) {
            updateThemeText.setVisibility(View.GONE);
            appliedImage.setVisibility(View.VISIBLE);
            updateAppliedState();
        } else {
            changeLockText.setText(R.string.please_update_theme);
            updateThemeText.setVisibility(View.VISIBLE);
            appliedImage.setVisibility(View.INVISIBLE);
        }
        configurationsText = (TextView) view.findViewById(R.id.txt_Configurations);
        applyTheme();
    }

    private void applyTheme() {
        //This is update theme layout
        if (changeLockText != null) {
            changeLockText.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (configurationsText != null) {
            configurationsText.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));
        }
        applyConfigurationTheme();
    }

    private void updateAppliedState() {
        Drawable d;
        String pkg = "";
        if (AppUtils.getSavedThemePackage(getActivity()).equals("")) {
            pkg = getActivity().getPackageName();
        } else {
            pkg = AppUtils.getSavedThemePackage(getActivity());
        }

        d = AppUtils.getPackageDrawable(getActivity(), pkg, previewDrawableName);
        if (d != null) {
            themeImage.setImageDrawable(d);
        } else {
            themeImage.setImageResource(0);
        }

        String savedLockType = AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1");
        if (savedLockType.equals(lockType)) {
            appliedImage.setBackgroundResource(R.drawable.lbl_applied);
            applied = true;
        } else {
            applied = false;
            appliedImage.setBackgroundResource(0);
        }
        showAppliedState();
    }

    private void showAppliedState() {
        showConfiguration(applied);
        if (applied) {
            changeLockText.setText(getString(changeTextId));
        } else {
            changeLockText.setText(getString(setTextId));
        }
    }

    public void resetConfiguration() {
        appliedImage.setBackgroundResource(0);
        applied = false;
        showAppliedState();
    }


    View.OnClickListener changeLockClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (changeLockText.getText().toString().trim().equals(getString(R.string.please_update_theme))) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=" + AppUtils.getSavedThemePackage(getActivity())));
                    startActivity(i);
                    getActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (!applied) {
                    Intent createLockIntent = new Intent(getActivity(), createActivity);
                    createLockIntent.putExtra("apply", "apply");
                    startActivity(createLockIntent);
                } else {
                    startActivity(new Intent(getActivity(), changeActivity));
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pinlockfragment, null);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getActivity().unregisterReceiver(appliedReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //receiver to update apply status in ui dynamically
    private class AppliedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.savePreference(getActivity(), PreferenceKeys.lockTypeKey, lockType);
            appliedImage.setBackgroundResource(R.drawable.lbl_applied);
            refreshOtherLocks((LockTypeActivity) getActivity());

            applied = true;
            showAppliedState();
            getActivity().sendBroadcast(new Intent("updateLockTypeHome"), AppConfig.PERMISSION_APP_BROADCAST);
        }
    }
}
