package com.app.fragment;

import android.view.View;
import android.widget.ImageView;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.PreferenceKeys;
import com.ixnotix.applock.ChangePatternActivity;
import com.ixnotix.applock.CreatePatternActivity;
import com.ixnotix.applock.LockTypeActivity;
import com.ixnotix.applock.R;

//this class contains pattern lock theme info
public class PatternLockFragment extends LockTypeFragment {

    private ImageView vibrateToggle;

    public PatternLockFragment() {
        super("1", "screenshot_pattern", "updatePatternApplied", R.string.set_pattern, R.string.change_pattern,
                CreatePatternActivity.class, ChangePatternActivity.class);
    }

    @Override
    protected void initConfiguration(View view) {
        //This is vibration operations
        vibrateToggle = (ImageView) view.findViewById(R.id.imgpatternvibrate);
        vibrateToggle.setOnClickListener(vibrateClickListener);
    }

    @Override
    protected void applyConfigurationTheme() {
        vibrateToggle.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "radioonoff"));
        String lockPatternVibrate = AppUtils.getStringPref(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne);

        if (lockPatternVibrate.equals(DefaultValues.stringOne)) {
            vibrateToggle.setSelected(true);
        } else {
            vibrateToggle.setSelected(false);
        }
    }

    @Override
    protected void showConfiguration(boolean applied) {
        if (applied) {
            configurationLayout.setVisibility(View.VISIBLE);
        } else {
            configurationLayout.setVisibility(View.GONE);
        }
        configurationHintLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void refreshOtherLocks(LockTypeActivity activity) {
        activity.refreshPinLock();
        activity.refreshPasswordLock();
        activity.refreshPictureLock();
        activity.refreshPaintLock();
    }

    View.OnClickListener vibrateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (vibrateToggle.isSelected()) {
                vibrateToggle.setSelected(false);
            } else {
                vibrateToggle.setSelected(true);
            }
            if (vibrateToggle.isSelected()) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringOne);
            } else {
                AppUtils.savePreference(getActivity(), PreferenceKeys.lockPatternVibrateKey, DefaultValues.stringZero);
            }
        }
    };
}
