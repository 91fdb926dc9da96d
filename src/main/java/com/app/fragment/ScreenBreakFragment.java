/*
 * Shows one fake-screen option: a preview image, an applied badge, and buttons to preview it or
 * apply it. Applying saves the fool-snooper on/off flag and this page's screenMode to preferences,
 * then tells the host FoolSnooperActivity to refresh the other option's page. The badge is read
 * from the saved screen preference when the view is built. Previewing builds a FoolView for this
 * mode and then sends the user to the home screen.
 */
package com.app.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.PreferenceKeys;
import com.app.dialog.DialogHelper;
import com.app.dialog.PreviewCallback;
import com.app.intrudersphoto.FoolSnooperActivity;
import com.app.intrudersphoto.FoolView;
import com.ixnotix.applock.R;

public class ScreenBreakFragment extends Fragment {
	private ImageView themeImage;
	private TextView previewText;
	private TextView applyText;
	private ImageView appliedImage;
	private boolean isApplied = false;
	private DialogHelper infoDialog = new DialogHelper();
	// the fake screen this page applies: "1" break; ScreenTransparentFragment sets "2"
	protected String screenMode = "1";
	/**
	 * Subclasses replace these to reuse the same layout for another screen: the preview dialog
	 * title and the drawable name loaded from the app's own package.
	 */
	protected int previewTitle = R.string.fool_broken_view_titile;
	protected String previewName = "screeenshot_break";

	View.OnClickListener applyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Applying works only once while applied; tapping again makes no change until
			// resetApplied clears the flag.
			if (!isApplied) {
				appliedImage.setBackgroundResource(R.drawable.lbl_applied);
				isApplied = true;
				AppUtils.savePreference(getActivity(), PreferenceKeys.foolSnooperOnOffKey,
						DefaultValues.stringOne);
				AppUtils.savePreference(getActivity(), PreferenceKeys.foolSnooperScreenKey,
						screenMode);
				refreshOtherScreen();
			}

		}
	};

	PreviewCallback dialogCallback = new PreviewCallback() {

		@Override
		public void onPreview() {
			goToHome();

		}
	};

	/**
	 * Protected so that a subclass can refresh a different page, since only one fake screen can be
	 * applied at a time.
	 */
	protected void refreshOtherScreen() {
		((FoolSnooperActivity) getActivity()).refreshScreenTransparent();
	}

	/**
	 * Called from outside when another screen mode is applied, to clear this page's badge.
	 */
	public void resetApplied() {
		appliedImage.setBackgroundResource(0);
		isApplied = false;

	}

	View.OnClickListener previewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			infoDialog.showPreviewDialog(getActivity(),
					getActivity()
							.getString(previewTitle),
					getActivity().getString(R.string.fool_view_message),
					dialogCallback);

		}
	};

	private void initViews(View view) {
		themeImage = (ImageView) view.findViewById(R.id.imgtheme);
		appliedImage = (ImageView) view.findViewById(R.id.imgapplied);
		previewText = (TextView) view.findViewById(R.id.txtpreview);
		previewText.setOnClickListener(previewClickListener);
		applyText = (TextView) view.findViewById(R.id.txtapply);
		applyText.setOnClickListener(applyClickListener);
		loadAppliedState();
		applyThemeColors();
	}

	private void applyThemeColors() {

		if (previewText != null) {
			previewText.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
		}
		if (applyText != null) {
			applyText.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
		}
	}

	private void loadAppliedState() {
		// Looks up the preview image by its resource name in this app's package and clears the
		// image view when it is not found.
		Drawable image = AppUtils.getPackageDrawable(getActivity(),
				getActivity().getPackageName(), previewName);

		if (image != null) {
			themeImage.setImageDrawable(image);
		} else {
			themeImage.setImageResource(0);
		}

		// The preference defaults to "0", which matches neither "1" nor "2", so nothing shows as
		// applied until a mode is saved.
		if (AppUtils.getStringPref(getActivity(), PreferenceKeys.foolSnooperScreenKey, "0").equals(
				screenMode)) {
			appliedImage.setBackgroundResource(R.drawable.lbl_applied);
			isApplied = true;
		} else {
			appliedImage.setBackgroundResource(0);
			isApplied = false;
		}
	}

	private void goToHome() {

		// Created only for its side effects; the instance is not kept
		new FoolView(getActivity(), screenMode);
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		// FLAG_ACTIVITY_NEW_TASK is set on the intent that opens the home screen.
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivity().startActivity(startMain);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fool_screen_break_fragment, null);
		initViews(view);
		return view;
	}

}
