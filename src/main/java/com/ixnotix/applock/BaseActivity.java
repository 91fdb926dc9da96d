/*
 * Base activity that manages ads for its subclasses: an optional banner placed in the layout view
 * R.id.lnradview, an interstitial with a progress dialog while it loads, and pausing, resuming and
 * destroying the banner with the activity lifecycle. onCreate also seeds default sleep-mode times
 * and records the screen size. For subclasses other than the splash, lock and new-install dialog
 * screens, onCreate also runs the interstitial check. A banner starts from updateBannerAd, which
 * loads a smart-size banner; bannerAdListener retries once at the fixed size and then hides the
 * area. Subclasses must set a layout holding R.id.lnradview before a banner is loaded.
 */
package com.ixnotix.applock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class BaseActivity extends AppCompatActivity {

	private LinearLayout bannerLayout = null;
	private Handler handler = new Handler();
	boolean adsEnabled = true;
	private ProgressDialog progressDialog;
	private InterstitialAd interstitialAd;
	private AdView bannerAdView;
	public ImageLoader imageLoader;
	/**
	 * Set on the first banner failure and never cleared in this class, so each activity instance
	 * retries the banner at most once.
	 */
	boolean bannerRetried = false;

	/**
	 * Shared by every banner this activity creates. On a load it moves bannerAdView into
	 * bannerLayout and shows it; on a failure it destroys the failed view before retrying or
	 * clearing the area.
	 */
	AdListener bannerAdListener = new AdListener() {

		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
			try {
				AppHelper.track(getActivity(), "Banner Failed To ReceiveAd");
				bannerLoaded = false;

				// The failed view is destroyed and dropped before the retry, because loadBannerAd
				// assigns a fresh AdView to this field.
				if (bannerAdView != null) {
					bannerAdView.destroy();
					bannerAdView = null;
				}

				// Retry once with the fixed banner size before hiding the ad area
				if (!bannerRetried) {
					AppHelper.track(getActivity(), "Banner Add Retry");
					bannerRetried = true;
					loadBannerAd(true);
				} else {
					// On the second failure the empty area is set to GONE so it takes no space in
					// the layout.
					if (bannerLayout != null) {
						bannerLayout.removeAllViews();
						if (bannerLayout.getVisibility() == View.VISIBLE)
							bannerLayout.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onAdLoaded() {
			super.onAdLoaded();
			try {
				bannerLoaded = true;
				AppHelper.track(getActivity(), "Banner Add Displayed");
				if (bannerLayout != null) {
					// Clearing first keeps at most one banner in the layout across retries and
					// reloads.
					bannerLayout.removeAllViews();
					bannerLayout.addView(bannerAdView);
					if (bannerLayout.getVisibility() == View.GONE)
						bannerLayout.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onAdOpened() {
			super.onAdOpened();
			try {
				AppHelper.track(getActivity(), "Banner Add Clicked");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * True only between a successful onAdLoaded and the next load attempt or failure.
	 */
	boolean bannerLoaded = false;

	/**
	 * Alternation flag for toggleRunnable; it starts true, so a first run with bannerVisible false
	 * shows the banner rather than hiding it.
	 */
	private boolean toggleState = true;

	/**
	 * The dialog appears only when the show_progress preference is true (default false). It is
	 * built once and reused until dismissed, and dismissal drops it, so the next show rebuilds it
	 * and re-reads rotate_data. When rotate_data is true (default true) the dialog cannot be
	 * cancelled. Dismissal does nothing if the dialog is not showing.
	 */
	private void showProgress(boolean flag) {
		try {
			if (flag) {
				if (AppUtils.getBooleanPref(getActivity(),
						"show_progress", false)) {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(
								AppUtils.getThemeWrapper(getActivity()));
						progressDialog
								.setMessage(getString(R.string.please_wait));
						progressDialog.setTitle("");
						progressDialog.setIndeterminate(true);

						if (AppUtils.getBooleanPref(getActivity(),
								"rotate_data", true))
							progressDialog.setCancelable(false);
						else
							progressDialog.setCancelable(true);

					}

					progressDialog.show();
				}
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	public void setAdsEnabled(boolean flag) {
		adsEnabled = flag;
	}

	/**
	 * flag true requests the fixed BANNER size, false the SMART_BANNER size. The layout is looked
	 * up once and cached; each call creates a new AdView and request, and the listener attaches
	 * the view to the layout only after it loads.
	 */
	public void loadBannerAd(boolean flag) {

		bannerLoaded = false;

		if (bannerLayout == null) {
			bannerLayout = (LinearLayout) findViewById(R.id.lnradview);

			try {
				boolean hasDeviceIssue = false;

				// On API 21, or on any model whose name contains nexus, the banner area is
				// switched to a software layer.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
					hasDeviceIssue = true;

				if (Build.MODEL.toLowerCase().contains("nexus"))
					hasDeviceIssue = true;

				if (hasDeviceIssue)
					bannerLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}

		bannerAdView = new AdView(getActivity());
		bannerAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

		if (flag)
			bannerAdView.setAdSize(AdSize.BANNER);
		else
			bannerAdView.setAdSize(AdSize.SMART_BANNER);

		bannerAdView.setAdListener(bannerAdListener);

		// The three AppConfig hashes register those devices as test devices for this request.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AppConfig.hashOne)
				.addTestDevice(AppConfig.hashTwo)
				.addTestDevice(AppConfig.hashThree).build();

		bannerAdView.loadAd(adRequest);
	}

	public void setBannerVisible(boolean flag) {
		bannerVisible = flag;
	}

	/**
	 * When false, toggleRunnable alternates the banner between hidden and shown; updateBannerAd
	 * sets it from the rotate_data preference.
	 */
	private boolean bannerVisible = true;

	// Shows the banner, or while it is not kept visible, hides it for a moment and shows it again
	protected Runnable toggleRunnable = new Runnable() {
		public void run() {

			if (bannerVisible) {
				toggleState = false;
				if (bannerLayout != null) {
					if (bannerLayout.getVisibility() == View.GONE)
						bannerLayout.setVisibility(View.VISIBLE);
				}
			} else {
				// Trace with bannerVisible false: a run finding toggleState false sets it true,
				// hides the area and reposts itself for 3000 ms. That later run finds true, sets
				// it false and shows the area again, ending the cycle until the runnable is posted
				// again.
				if (!toggleState) {
					toggleState = true;

					if (bannerLayout != null) {
						if (bannerLayout.getVisibility() == View.VISIBLE)
							bannerLayout.setVisibility(View.GONE);
					}

					handler.postDelayed(toggleRunnable, 3000);

				} else {
					toggleState = false;

					if (bannerLayout != null) {
						if (bannerLayout.getVisibility() == View.GONE)
							bannerLayout.setVisibility(View.VISIBLE);
					}
				}
			}

		}
	};

	/**
	 * All four AppUtils checks must pass before the counter moves. The counter is incremented
	 * before canShowDirectAd is asked, so every qualifying call counts even when no ad is then
	 * requested.
	 */
	public void maybeShowInterstitial() {
		if (AppUtils.shouldShowAd(getActivity())) {
			if (!AppUtils.isBatteryOptimizeOn(getActivity())
					&& AppUtils.isAdProtectorDisabled(getActivity())) {
				if (AppUtils.isNetworkConnected(getActivity())) {
					AppUtils.incrementDirectAdCounter(getActivity());
					if (AppUtils.canShowDirectAd(getActivity())) {
						loadInterstitialAd();
					}
				}
			}
		}

	}

	/**
	 * Returns this, so the anonymous listeners and runnables can reach the activity.
	 */
	public Activity getActivity() {
		return this;
	}

	/**
	 * An interstitial that is already loaded is shown at once. Otherwise a new one is created and
	 * requested with the progress dialog up, and its listener shows it as soon as it loads. A
	 * failure or an opened ad dismisses the dialog. Each call without a loaded ad replaces the
	 * previous instance.
	 */
	public void loadInterstitialAd() {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			ErrorLogger.logError("loadGoogleInterstitialAd", "interstitialAd Loaded");
			try {
				AppHelper.track(getActivity(), "Interstitial Add Loaded Displayed");
			}catch (Exception e){
				e.printStackTrace();
			}
			interstitialAd.show();
		} else {
			ErrorLogger.logError("loadGoogleInterstitialAd", "interstitialAd Load");
			showProgress(true);
			interstitialAd = new InterstitialAd(getActivity());
			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AppConfig.hashOne)
					.addTestDevice(AppConfig.hashTwo)
					.addTestDevice(AppConfig.hashThree).build();

			interstitialAd.loadAd(adRequest);

			interstitialAd.setAdListener(new AdListener() {
				public void onAdClosed() {
					super.onAdClosed();
					ErrorLogger.logError("loadGoogleInterstitialAd", "onAdClosed");
				}

				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					ErrorLogger.logError("loadGoogleInterstitialAd", "onAdFailedToLoad");

					try {
						showProgress(false);
						AppHelper.track(getActivity(), "Interstitial Failed To ReceiveAd");
					}catch (Exception e){
						e.printStackTrace();
					}

				}

				public void onAdLeftApplication() {
					super.onAdLeftApplication();
					ErrorLogger.logError("loadGoogleInterstitialAd", "onAdLeftApplication");
				}

				// Showing from onAdLoaded makes each requested ad appear right after it loads, not
				// on a later call.
				public void onAdLoaded() {
					super.onAdLoaded();
					ErrorLogger.logError("loadGoogleInterstitialAd", "onAdLoaded");
					try {
						showProgress(false);
						if (interstitialAd.isLoaded()) {
							try{
								AppHelper.track(getActivity(), "Interstitial Add Displayed");
							}catch (Exception e){
								e.printStackTrace();
							}
							interstitialAd.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				public void onAdOpened() {
					super.onAdOpened();
					ErrorLogger.logError("loadGoogleInterstitialAd", "onAdOpened");
					try {
						showProgress(false);
						AppHelper.track(getActivity(), "Interstitial Add Clicked");
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * bannerVisible follows rotate_data (default true) on every call, whether or not a banner is
	 * then requested. The load uses the smart size, leaving the fixed size to the failure retry.
	 */
	public void updateBannerAd() {
		try {
			setBannerVisible(AppUtils.getBooleanPref(getActivity(),
					"rotate_data", true));
			ErrorLogger.logError("loadBannerAdd","isRotateDataStop:"+ AppUtils.getBooleanPref(getActivity(),
					"rotate_data", true));

			if (AppUtils.shouldShowAd(getActivity())) {
				if (!AppUtils.isBatteryOptimizeOn(getActivity())
						&& AppUtils.isAdProtectorDisabled(getActivity())) {
					if (AppUtils.isNetworkConnected(getActivity())) {
						loadBannerAd(false);
					}
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults are written only while the stored value is empty, so sleep times already saved
		// survive later creations.
		if (AppUtils.getStringPref(getActivity(), PreferenceKeys.fromSleepModeKey, "").equals(""))
			AppUtils.savePreference(getActivity(), PreferenceKeys.fromSleepModeKey, "00:01");
		if (AppUtils.getStringPref(getActivity(), PreferenceKeys.toSleepModeKey, "").equals(""))
			AppUtils.savePreference(getActivity(), PreferenceKeys.toSleepModeKey, "06:00");

		// Screen height and width in pixels are saved again on every creation, so they reflect the
		// display at the latest creation.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		AppUtils.savePreference(getActivity(), PreferenceKeys.heightKey,
				metrics.heightPixels);
		AppUtils.savePreference(getActivity(), PreferenceKeys.widthKey,
				metrics.widthPixels);

		imageLoader = AppUtils.getImageLoader(getActivity());
		try {
			// Subclasses shown here call super.onCreate before setContentView, so this check runs
			// before their layout exists; the interstitial path needs no layout.
			if (!(this instanceof SplashActivity)
					&& !(this instanceof LockActivity)
					&& !(this instanceof NewInstallAppLockDialogActivity))
				maybeShowInterstitial();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void onDestroy() {
		try {
			showProgress(false);
			interstitialAd = null;
			// Removing pending toggleRunnable posts keeps a delayed run from touching views after
			// destruction.
			handler.removeCallbacks(toggleRunnable);

			if (bannerLayout != null) {
				bannerLayout.removeAllViews();
			}
			// The banner is detached from the layout and destroyed before super.onDestroy runs.
			if (bannerAdView != null) {
				bannerAdView.destroyDrawingCache();
				bannerAdView.destroy();
				bannerAdView = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		try {
			// This only requests a collection; the runtime may ignore it.
			Runtime.getRuntime().gc();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	protected void onPause() {
		try {
			// The banner is paused before super.onPause and resumed after super.onResume.
			if (bannerAdView != null)
				bannerAdView.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}


	protected void onResume() {
		super.onResume();

		try {
			if (bannerAdView != null)
				bannerAdView.resume();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


}
