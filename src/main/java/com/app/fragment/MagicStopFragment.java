/*
 * Lets the user preview and apply the stopped-app fake lock screen and marks it applied with a
 * badge. The applied state is read from the fun-screen preference, which this fragment sets to
 * "1". Until the tooltip preference holds a non-zero value, tapping apply only shows a warning
 * that leads to the preview. Applying asks the host activity to refresh its finger fragment, and a
 * broadcast can trigger the same apply logic.
 */
package com.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.PreferenceKeys;
import com.app.magic.MagicScreenLockActivity;
import com.app.magic.PreviewStoppedActivity;
import com.ixnotix.applock.R;

public class MagicStopFragment extends Fragment {
	
    /* Member variables */
	private TextView previewButton;
	private TextView applyButton;
	private ImageView appliedBadge;
	private ImageView themeImage;
	private UpdateStopReceiver updateReceiver;
	/**
	 * True exactly when the badge is showing; set from the stored preference and cleared by
	 * resetState.
	 */
	private boolean applied = false;
    
    /* Methods */
	private void initViews(View view) {
		themeImage = (ImageView) view.findViewById(R.id.imgtheme);
		themeImage.setOnClickListener(previewClickListener);
		
		appliedBadge = (ImageView) view.findViewById(R.id.imgapplied);
		
		applyButton = (TextView) view.findViewById(R.id.txtapply);
		applyButton.setOnClickListener(applyClickListener);
		
		previewButton = (TextView) view.findViewById(R.id.txtpreview);
		previewButton.setOnClickListener(previewClickListener);
		
		updateReceiver = new UpdateStopReceiver();
		// The action "updateStopAppLied" is matched exactly, and senders must hold the app's
		// broadcast permission.
		getActivity().registerReceiver(updateReceiver, new IntentFilter("updateStopAppLied"), AppConfig.PERMISSION_APP_BROADCAST, null);
		
		refreshState();
		updateColors();
	}
	
	private void updateColors() {
		if (previewButton != null)
			previewButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
		
		if (applyButton != null)
			applyButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
	}
	
	private void refreshState() {
		// The stopped-app screenshot comes from the app's own package; a null result clears the
		// image.
		Drawable backgroundDrawable = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "screenshot_unfortunately");
		if (backgroundDrawable != null) {
			themeImage.setImageDrawable(backgroundDrawable);
		} else {
			themeImage.setImageResource(0);
		}
		
		// "1" is this screen's value; MagicFingerFragment writes "2", so the two badges exclude
		// each other through this preference.
		if (AppUtils.getStringPref(getActivity(), PreferenceKeys.maskFunScreenKey, "0").equals("1")) {
			appliedBadge.setBackgroundResource(R.drawable.lbl_applied);
			applied = true;
		} else {
			appliedBadge.setBackgroundResource(0);
			applied = false;
		}
	}
	
	/**
	 * Only the flag and badge change, so a later refreshState brings the badge back if "1" is
	 * still stored.
	 */
	public void resetState() {
		applied = false;
		appliedBadge.setBackgroundResource(0);
	}
    
    /* Event listeners */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.magic_stop_fragment, null);
		initViews(view);
		
		return view;
    }
	
	View.OnClickListener previewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
        	Intent intPreview = new Intent(getActivity(), PreviewStoppedActivity.class);
    		startActivity(intPreview);
        }
    };
    
	View.OnClickListener applyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// While the tooltip preference is zero, or unset, apply only shows the warning, and
			// its button opens the preview activity.
			if (AppUtils.getStringPref(getActivity(), PreferenceKeys.maskStopTooltipShowKey, DefaultValues.stringZero).equals(DefaultValues.stringZero)) {
    			
				new MaterialDialog.Builder(AppUtils.getThemeWrapper(getActivity()))
				.title(getString( R.string.warning))
				.content(getString(R.string.warning_msg))
				.positiveText(R.string.warning_done)
                .positiveColorRes(R.color.bg_theme)
				.callback(new MaterialDialog.ButtonCallback() {
					
						@Override
						public void onPositive(MaterialDialog dialog) {
							try {
								dialog.dismiss();
								previewButton.performClick();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).build().show();

			} else if (!applied) {
				
				((MagicScreenLockActivity) getActivity()).refreshFingerFragment();
				
				// Reached only after the host cast succeeds, so the host must be
				// MagicScreenLockActivity.
				appliedBadge.setBackgroundResource(R.drawable.lbl_applied);
				applied = true;
				AppUtils.savePreference(getActivity(), PreferenceKeys.maskKey, DefaultValues.stringOne);
				// Writing "1" replaces the finger screen's "2", so only one fake screen stays
				// selected.
				AppUtils.savePreference(getActivity(), PreferenceKeys.maskFunScreenKey, "1");
				AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
			}

		}
	};
	
	private class UpdateStopReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Goes through the same gate as a tap, so a broadcast cannot skip the warning.
			applyButton.performClick();
		}
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		try {
			// Failures, such as an unregistered receiver, are caught and printed.
			getActivity().unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
