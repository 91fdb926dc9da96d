package com.app.fragment;

import com.app.intrudersphoto.FoolSnooperActivity;
import com.ixnotix.applock.R;

//the fake transparent screen: ScreenBreakFragment's page with fool screen "2"
public class ScreenTransparentFragment extends ScreenBreakFragment {

	public ScreenTransparentFragment() {
		screenMode = "2";
		previewTitle = R.string.screen_transparent;
		previewName = "screenshot_transparent";
	}

	@Override
	protected void refreshOtherScreen() {
		((FoolSnooperActivity) getActivity()).refreshScreenBreak();
	}
}
