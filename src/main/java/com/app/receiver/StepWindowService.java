package com.app.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;
import com.ixnotix.applock.R;

/**
 * Shows a full-screen overlay with guide text on the power-save option. A tap removes it and stops
 * the service.
 */
public class StepWindowService extends Service {
	/**
	 * This field is static, so one WindowManager is fetched once and shared by later instances.
	 */
	private static WindowManager windowManager;
	private View overlayView;

	private void showGuideWindow() {
		if (windowManager == null) {
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		}
		// MATCH_PARENT both ways at offset 0,0 covers the screen, and TRANSPARENT lets the
		// layout's own background show.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0,
				WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSPARENT);
		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		overlayView = inflater.inflate(R.layout.enable_accessability_guide_window, null);

		TextView txtMsg = (TextView) overlayView.findViewById(R.id.txtmsg);

		TextView txton = (TextView) overlayView.findViewById(R.id.txton);

		// When the accessibility service is connected the text says OFF/disable, otherwise
		// ON/enable. "@replace" and "@enablereplace" are filled from string resources.
		if(AppUtils.getBooleanPref(getApplicationContext(),PreferenceKeys.batteryOptimizeKey,false)) {
			txtMsg.setText(Html.fromHtml(getString(R.string.power_save_mode_title).replace("@replace", getString(R.string.OFF)).replace("@enablereplace", getString(R.string.disable))));
			txton.setText(getString(R.string.OFF));
		}
		else
		{
			txtMsg.setText(Html.fromHtml(getString(R.string.power_save_mode_title).replace("@replace", getString(R.string.ON)).replace("@enablereplace", getString(R.string.enable))));
			txton.setText(getString(R.string.ON));
		}

		overlayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service stops only after the overlay is removed.
				if (overlayView != null) {
					windowManager.removeView(overlayView);
					stopSelf();
				}
			}
		});
		if (overlayView != null) {
			windowManager.addView(overlayView, params);
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		showGuideWindow();
	}

}
