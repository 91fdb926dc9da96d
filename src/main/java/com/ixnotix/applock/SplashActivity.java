/*
 * Shows the app's launch screen, stores device and server settings, and then sends the user either
 * to the lock screen or to the instructions screen. onCreate records fingerprint hardware, screen
 * size and a first-use date, then calls initViews. initViews picks a background, may start
 * push-token registration, builds the animations, seeds default preferences, sends the update
 * request and schedules startAppRunnable after splashDelay. startAppRunnable either posts
 * navigateRunnable at once or, in animated mode, cancels the rotation and plays shrink then zoom,
 * and the end of the zoom posts navigateRunnable. UpdateAppDataCallback overwrites the seeded
 * preferences from the server reply, and on statuscode 3 it removes both pending runnables and
 * finishes.
 */
package com.ixnotix.applock;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.app.model.ThemeCatalog;
import com.app.common.AppConfig;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.common.ApiUrls;
import com.app.common.AppUtils;
import com.app.database.LockDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	ImageView logoTextView, shieldView,
			middleBlueView, iconView;
	private FrameLayout mainLayout;
	/**
	 * Holds the delayed startAppRunnable; scheduleStart, startAppRunnable and onDestroy all remove
	 * it through this same handler, so at most one copy is pending.
	 */
	private Handler handler11 = new Handler();
	/**
	 * 3 * 1000 = 3000 ms between initViews scheduling the start and startAppRunnable running.
	 */
	private long splashDelay = 3 * 1000;
	private String tag = SplashActivity.class.getSimpleName();
	/**
	 * navigateRunnable is posted here so that onDestroy and the statuscode-3 branch can remove it
	 * before it runs.
	 */
	private Handler postHandler = new Handler();
	private ScaleAnimation zoomAnimation, shrinkAnimation;
	private ImageView rotatingImageView, keyHoleView;
	private RotateAnimation rotateAnimation;
	/**
	 * If a pattern has been saved, opens LockActivity with this package name and passes on a
	 * "theme" extra when this activity received one; otherwise opens ShowInstructionActivity. Both
	 * paths finish the splash and turn off the transition animation.
	 */
	private Runnable navigateRunnable = new Runnable() {
		@Override
		public void run() {
			ErrorLogger.logError(tag, "runnable call run");
			if (AppUtils.getBooleanPref(getApplicationContext(), PreferenceKeys.patternSetKey, false)) {
				Intent intent = new Intent(getApplicationContext(), LockActivity.class);
				// NEW_TASK with CLEAR_TASK starts LockActivity as the only activity in a new task,
				// so Back cannot return to the splash.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("pkg", getPackageName());
				if (getIntent().hasExtra("theme")) {
					intent.putExtra("theme", "theme");
				}
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else {
				Intent intent = new Intent(getApplicationContext(), ShowInstructionActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}
	};
	/**
	 * Runs once splashDelay has passed and decides between direct navigation and the closing
	 * animation chain.
	 */
	Runnable startAppRunnable = new Runnable() {
		@Override
		public void run() {
			ErrorLogger.logError(tag, "startApp call");
			// Removes any other queued copy so that navigation is not started twice.
			handler11.removeCallbacks(startAppRunnable);
			if (AppConfig.animatedUi) {
				// The rotation was set to 50 repeats of 3000 ms each, so it would keep spinning
				// long after this point if it were not cancelled here.
				rotateAnimation.cancel();
				// After 500 ms the keyhole shrinks; the shrink's end listener starts the zoom, and
				// the zoom's end listener posts navigateRunnable.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ErrorLogger.logError(tag, "startApp postDelayed call");
						keyHoleView.startAnimation(shrinkAnimation);
					}
				}, 500);
			} else {
				postHandler.post(navigateRunnable);
			}
		}
	};
	/**
	 * Set from the stored token in registerForPush, replaced on a background thread by
	 * RegisterDeviceTask, and then logged in onPostExecute.
	 */
	private String registrationId;

	/**
	 * Stores only the first entry's image URL and id; a null or empty list leaves the earlier
	 * preferences as they were, and any exception is printed and swallowed.
	 */
	private void saveFirstTheme(ArrayList<ThemeCatalog.ThemeEntry> themeEntries) {
		try {
			if (themeEntries != null && themeEntries.size() > 0) {
				ThemeCatalog.ThemeEntry themeEntry = themeEntries.get(0);
				AppUtils.savePreference(getActivity(), PreferenceKeys.newThemeKey, themeEntry.imageUrl);
				AppUtils.savePreference(getActivity(), PreferenceKeys.newThemePackageNameKey, themeEntry.id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		ImageView tImageView = (ImageView) findViewById(R.id.imgview);
		mainLayout = (FrameLayout) findViewById(R.id.ll_main);
		// The background is chosen in this order: random back drawable, custom background, then
		// "pattern_bg" from the saved theme package if that package is installed, and finally a
		// plain bg_theme colour on the layout.
		BitmapDrawable randomDrawable = AppUtils.getRandomBackDrawable(getActivity());
		if (randomDrawable != null) {
			Bitmap bitmap = randomDrawable.getBitmap();
			if (bitmap != null) {
				tImageView.setImageBitmap(AppUtils.centerCropBitmap(bitmap));
			}
		} else {
			BitmapDrawable preferenceDrawable = AppUtils.getCustomBackgroundDrawable(getActivity());
			if (preferenceDrawable != null) {
				Bitmap bitmap = preferenceDrawable.getBitmap();
				if (bitmap != null) {
					tImageView.setImageBitmap(AppUtils.centerCropBitmap(bitmap));
				}
			} else {
				if (AppUtils.isPackageInstalled(getActivity(), AppUtils.getSavedThemePackage(getApplicationContext()))) {
					BitmapDrawable tPatternImage = (BitmapDrawable) AppUtils.getDrawableFromPackage(mainLayout.getContext(),
							AppUtils.getSavedThemePackage(getActivity()), "pattern_bg");
					if (tPatternImage != null) {
						tImageView.setImageBitmap(AppUtils.centerCropBitmap(tPatternImage.getBitmap()));
					}
				} else {
					ErrorLogger.logError("imgview", "imgview null");
					mainLayout.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
				}
			}
		}
		// Push registration is tried only while a network connection is present.
		if (AppUtils.isNetworkConnected(getActivity())) {
			registerForPush();
		}
		logoTextView = (ImageView) findViewById(R.id.iv_splash_logotext);
		shieldView = (ImageView) findViewById(R.id.iv_shield);
		middleBlueView = (ImageView) findViewById(R.id.iv_splash_middle_blue);
		iconView = (ImageView) findViewById(R.id.iv_splash_icon);
		rotatingImageView = (ImageView) findViewById(R.id.iv_rotating_image);
		keyHoleView = (ImageView) findViewById(R.id.iv_key_hole);
		// animatedUi chooses which views show: the five layered views for the animation, or the
		// single static icon.
		if (AppConfig.animatedUi) {
			iconView.setVisibility(View.GONE);
			logoTextView.setVisibility(View.VISIBLE);
			shieldView.setVisibility(View.VISIBLE);
			rotatingImageView.setVisibility(View.VISIBLE);
			middleBlueView.setVisibility(View.VISIBLE);
			keyHoleView.setVisibility(View.VISIBLE);
		} else {
			iconView.setVisibility(View.VISIBLE);
			logoTextView.setVisibility(View.GONE);
			shieldView.setVisibility(View.GONE);
			rotatingImageView.setVisibility(View.GONE);
			middleBlueView.setVisibility(View.GONE);
			keyHoleView.setVisibility(View.GONE);
		}
		if (AppConfig.animatedUi) {
			ErrorLogger.logError(tag, "RotateAnimation call");
			// Spins 0 to 359 degrees around the view centre, 3000 ms per turn, with 50 repeats (51
			// turns, about 153 s) unless startAppRunnable cancels it.
			rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			rotateAnimation.setDuration(3000L);
			rotateAnimation.setFillAfter(false);
			rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			rotateAnimation.setRepeatCount(50);
			rotatingImageView.startAnimation(rotateAnimation);
			// Shrinks the keyhole to half size around its centre in 250 ms.
			shrinkAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			shrinkAnimation.setInterpolator(new AccelerateInterpolator());
			shrinkAnimation.setDuration(250);
			shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					ErrorLogger.logError(tag, "RotateAnimation call onAnimationStart");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					ErrorLogger.logError(tag, "RotateAnimation call onAnimationRepeat");
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ErrorLogger.logError(tag, "RotateAnimation call onAnimationEnd");
					// Clears the current image before setting the full keyhole drawable, which the
					// zoom then enlarges.
					keyHoleView.setImageResource(0);
					keyHoleView.setImageResource(R.drawable.splash_keyhole_full_hd);
					keyHoleView.startAnimation(zoomAnimation);
				}
			});

			// Grows from 1x to 100x in 250 ms; fillAfter keeps the enlarged state, so the view
			// does not snap back before the next activity appears.
			zoomAnimation = new ScaleAnimation(1.0f, 100.0f, 1.0f, 100.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			zoomAnimation.setInterpolator(new AccelerateInterpolator());
			zoomAnimation.setDuration(250);
			zoomAnimation.setFillAfter(true);
			zoomAnimation.setFillEnabled(true);
			zoomAnimation.setFillBefore(false);
			zoomAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					ErrorLogger.logError(tag, "ScaleAnimation call onAnimationStart");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					ErrorLogger.logError(tag, "ScaleAnimation call onAnimationRepeat");
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ErrorLogger.logError(tag, "ScaleAnimation call onAnimationEnd");
					// In animated mode this is the only place where navigation starts.
					postHandler.post(navigateRunnable);
				}
			});
		}
		try {
			// Builds a suffix "(versionCode;versionName)", for example "(12;1.4)", and appends it
			// to the system http.agent. The result is stored under backupDirectoryKey and read
			// back by requestAppUpdate as the user agent.
			String originalUserAgent = "(" + getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode +
					";" +
					getApplicationContext().getPackageManager()
							.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName + ")";
			String newUserAgent = System.getProperty("http.agent") + originalUserAgent;
			AppUtils.savePreference(getApplicationContext(), PreferenceKeys.backupDirectoryKey,
					newUserAgent);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// These three are reset on every launch; a later server reply may overwrite them.
		AppUtils.savePreference(getActivity(), "show_ad_after_days", 0);
		AppUtils.savePreference(getActivity(), "rotate_data", true);
		AppUtils.savePreference(getActivity(), "show_progress", false);
		// Each position is seeded (11, 5, 4) only when the stored value is 0 or missing, so
		// nonzero values from an earlier server reply are kept.
		if (AppUtils.getIntPref(getActivity(), "interstitial_position", 0) == 0) {
			AppUtils.savePreference(getActivity(), "interstitial_position", 11);
		}
		if (AppUtils.getIntPref(getActivity(), "direct_position", 0) == 0) {
			AppUtils.savePreference(getActivity(), "direct_position", 5);
		}
		if (AppUtils.getIntPref(getActivity(), "rotate_position", 0) == 0) {
			AppUtils.savePreference(getActivity(), "rotate_position", 4);
		}
		// The request is sent before the timer starts; its reply arrives asynchronously, before or
		// after the 3000 ms delay.
		requestAppUpdate();
		scheduleStart();
	}

	/**
	 * Needs Play Services, and starts RegisterDeviceTask only when no token is stored, so a saved
	 * token is not fetched again here.
	 */
	private void registerForPush() {
		if (AppUtils.checkPlayServices(getActivity())) {
			registrationId = AppUtils.getStringPref(getActivity(),
					PreferenceKeys.deviceTokenKey, "");
			ErrorLogger.logError(tag, "Main regid " + registrationId);
			if (registrationId.isEmpty() && registrationId.equals("")) {
				RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask();
				registerDeviceTask.execute();
			}
		} else {
			ErrorLogger.logError(tag, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Removing the pending copy before posting means a repeated call restarts the 3000 ms wait
	 * instead of queueing a second start.
	 */
	private void scheduleStart() {
		handler11.removeCallbacks(startAppRunnable);
		handler11.postDelayed(startAppRunnable, splashDelay);
	}

	/**
	 * If reading the package version fails, app_version stays empty. deviceId and osversion share
	 * one try, so if getDeviceId throws, os_version is also sent empty. device_token is added only
	 * when a non-empty token is stored.
	 */
	public RequestParams buildRequestParams(Context context) {
		RequestParams params = null;
		String appversion = "", deviceId = "", osversion = "";
		try {
			appversion = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			deviceId = "" + AppUtils.getDeviceId(context);
			osversion = "" + Build.VERSION.RELEASE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		params = new RequestParams();
		params.put("id", AppConfig.tokenValue);
		params.put("device_id", deviceId);
		params.put("app_version", "" + appversion);
		params.put("os_version", "" + osversion);
		params.put("app_store", "" + AppConfig.storeName);
		if (AppUtils.getStringPref(getActivity(), PreferenceKeys.deviceTokenKey, "").length() > 0) {
			params.put("device_token",
					"" + AppUtils.getStringPref(getActivity(),
							PreferenceKeys.deviceTokenKey, ""));
		}
		return params;
	}

	/**
	 * Does nothing while offline; otherwise posts the parameters to the awstart URL with the
	 * stored user agent, and prints and swallows any setup exception.
	 */
	public void requestAppUpdate() {
		if (AppUtils.isNetworkConnected(getApplicationContext())) {
			try {
				RequestParams params = buildRequestParams(getApplicationContext());
				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(DefaultValues.timeoutMillis);
				client.setEnableRedirects(true);
				client.setUserAgent(AppUtils.getStringPref(getApplicationContext(),
						PreferenceKeys.backupDirectoryKey, ""));
				client.post(getApplicationContext(), getAwStartKey(), params, new UpdateAppDataCallback());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static String getAwStartKey() {
		// The endpoint is the ApiUrls update-data base with "awstart" appended.
		return ApiUrls.getUpdateDataUrl() + "awstart";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.splash);
		boolean isFingerPrintAvailable = android.support.v4.hardware.fingerprint.FingerprintManagerCompat.from(getActivity()).isHardwareDetected();
		if (!isFingerPrintAvailable) {
			AppUtils.savePreference(getActivity(), PreferenceKeys.fingerPrintAvailableKey, false);
		} else {
			AppUtils.savePreference(getActivity(), PreferenceKeys.fingerPrintAvailableKey, true);
		}
		LockDatabase tDb = new LockDatabase(getActivity());
		tDb.open();
		tDb.close();
		try {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int height = displaymetrics.heightPixels;
			int width = displaymetrics.widthPixels;
			int density = displaymetrics.densityDpi;
			// Stored as, for example, " (1080 X 1920 Dpi-420)".
			String resolutionData = " (" + width + " X " + height + " Dpi-" + density + ")";
			AppUtils.savePreference(getActivity(), "screen_information", resolutionData);
			// Written only when empty, so it keeps the first-launch date in dd-MM-yyyy form.
			if (AppUtils.getStringPref(getActivity(), "last_user_update", "").length() == 0) {
				AppUtils.savePreference(getApplicationContext(), "last_user_update",
						AppUtils.formatTimestamp(new Date().getTime(), "dd-MM-yyyy"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppConfig.sendInstallBroadcast(getActivity());
		initViews();
	}

	/**
	 * Fetches the Firebase token off the main thread and saves it; on any exception it returns an
	 * empty message instead of failing.
	 */
	private class RegisterDeviceTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String message = "";
			try {
				registrationId = FirebaseInstanceId.getInstance().getToken();
				message = "Device registered, registration ID=" + registrationId;
				AppUtils.savePreference(getActivity(), PreferenceKeys.deviceTokenKey, registrationId);
			} catch (Exception ex) {
				message = "";
			}
			return message;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// An empty message means the fetch threw, so no token was stored.
			if (s.isEmpty() && s.equals("")) {
				ErrorLogger.logError(tag, "RegID not find.");
			} else {
				ErrorLogger.logError(tag, "RegID " + registrationId);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Removing both runnables keeps navigation from starting after the splash is destroyed.
		handler11.removeCallbacks(startAppRunnable);
		postHandler.removeCallbacks(navigateRunnable);
		super.onDestroy();
	}

	/**
	 * Only onSuccess changes state; onFailure just logs.
	 */
	private class UpdateAppDataCallback extends AsyncHttpResponseHandler {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				ErrorLogger.logError(tag, "statusCode " + statusCode);
				// Each successful reply first clears this flag, so only a statuscode 3 reply
				// leaves it true.
				AppUtils.savePreference(getActivity(), PreferenceKeys.disableAccountProtectorKey, false);
				String response = new String(responseBody, "UTF-8");
				if (response.length() > 0) {
					ErrorLogger.logError("UpdateAppData", "UpdateAppData response:" + response);
					JSONObject responseObj = new JSONObject(response);
					if (responseObj != null) {
						// getInt throws when a key is missing or not numeric; the catch at the end
						// then skips all later fields of this reply.
						int responseCode = responseObj.getInt("statuscode");
						AppUtils.savePreference(getActivity(), PreferenceKeys.disableAccountProtectorKey, false);
						int disableAd = responseObj.getInt("disabled_ad");
						if (disableAd == 1) {
							AppUtils.savePreference(getActivity(), PreferenceKeys.disableAdProtectorKey, false);
						} else {
							AppUtils.savePreference(getActivity(), PreferenceKeys.disableAdProtectorKey, true);
						}
						ErrorLogger.logError("disabled_ad", "disabled_ad " + disableAd);
						// meta_values is read only when statuscode is 1.
						if (responseCode == 1) {
							JSONObject metaObj = responseObj.getJSONObject("meta_values");
							if (metaObj != null) {
								boolean rotate_data = metaObj.getInt("rotate_data") == 1;
								if (rotate_data) {
									AppUtils.savePreference(getActivity(), "rotate_data", false);
								} else {
									AppUtils.savePreference(getActivity(), "rotate_data", true);
								}
								boolean show_progress = metaObj.getInt("show_progress") == 1;
								if (show_progress) {
									AppUtils.savePreference(getActivity(), "show_progress", true);
								} else {
									AppUtils.savePreference(getActivity(), "show_progress", false);
								}
								// An empty string falls back to the same default as initViews (11,
								// 5, 4, 0); a non-numeric string makes parseInt throw, which ends
								// processing of this reply.
								String interstitial_position = metaObj.getString("interstitial_position");
								if (interstitial_position != null &&
										interstitial_position.length() > 0) {
									AppUtils.savePreference(getActivity(), "interstitial_position", Integer.parseInt(interstitial_position));
								} else {
									AppUtils.savePreference(getActivity(), "interstitial_position", 11);
								}
								String direct_position = metaObj.getString("direct_position");
								if (direct_position != null &&
										direct_position.length() > 0) {
									AppUtils.savePreference(getActivity(), "direct_position", Integer.parseInt(direct_position));
								} else {
									AppUtils.savePreference(getActivity(), "direct_position", 5);
								}
								String rotate_position = metaObj.getString("rotate_position");
								if (rotate_position != null &&
										rotate_position.length() > 0) {
									AppUtils.savePreference(getActivity(), "rotate_position", Integer.parseInt(rotate_position));
								} else {
									AppUtils.savePreference(getActivity(), "rotate_position", 4);
								}
								String show_ad_after_days = metaObj.getString("show_ad_after_days");
								if (show_ad_after_days != null &&
										show_ad_after_days.length() > 0) {
									AppUtils.savePreference(getActivity(), "show_ad_after_days", Integer.parseInt(show_ad_after_days));
								} else {
									AppUtils.savePreference(getActivity(), "show_ad_after_days", 0);
								}
								String theme_list = metaObj.getString("theme_list");
								if (theme_list != null &&
										theme_list.length() > 0) {
									AppUtils.savePreference(getActivity(), "theme_list", theme_list);
								} else {
									// Stores the fixed default list whenever the server sends an
									// empty theme_list.
									AppUtils.savePreference(getActivity(), "theme_list", "com.ixnotix.applock.theme");
								}
								String ignore_theme_list = metaObj.getString("ignore_theme_list");
								if (ignore_theme_list != null &&
										ignore_theme_list.length() > 0) {
									AppUtils.savePreference(getActivity(), "ignore_theme_list", ignore_theme_list);
								} else {
									AppUtils.savePreference(getActivity(), "ignore_theme_list", "");
								}
								String current_theme_version = metaObj.getString("current_theme_version");
								if (current_theme_version != null &&
										current_theme_version.length() > 0) {
									AppUtils.savePreference(getActivity(), "current_theme_version", current_theme_version);
								} else {
									AppUtils.savePreference(getActivity(), "current_theme_version", "" + DefaultValues.defaultThemeVersion);
								}
								int isUpdate = metaObj.getInt("is_update");
								int currentVersionCode = metaObj.getInt("current_app_version");

								// A notification is shown only when is_update is 1 or 2 and the
								// server version code is higher than the installed one. For
								// example, 15 against installed 12 shows it. It opens
								// update_app_url if one is given, or otherwise the market details
								// page for this package.
								if (isUpdate == 1 || isUpdate == 2) {
									if (currentVersionCode > AppUtils.getAppVersionCode(getActivity())) {
										String update_app_url = metaObj.getString("update_app_url");
										Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
										if (update_app_url != null && update_app_url.length() > 0) {
											notificationIntent.setData(Uri.parse(update_app_url));
										} else {
											notificationIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
										}
										AppUtils.showAlertNotification(getActivity(), getString(R.string.app_update_title), getString(R.string.app_update_msg), notificationIntent, 0);
									}
								}
								// Every element of new_theme becomes an entry with image, name and
								// id, but saveFirstTheme keeps only the first.
								JSONArray newThemeObj = metaObj.getJSONArray("new_theme");
								ArrayList<ThemeCatalog.ThemeEntry> mList = new ArrayList<>();
								for (int i = 0; i < newThemeObj.length(); i++) {
									ThemeCatalog.ThemeEntry entry = new ThemeCatalog().new ThemeEntry();
									entry.imageUrl = newThemeObj.getJSONObject(i).getString("image");
									entry.name = newThemeObj.getJSONObject(i).getString("name");
									entry.id = newThemeObj.getJSONObject(i).getString("id");
									mList.add(entry);
								}
								saveFirstTheme(mList);
							}
						}
						// statuscode 3 sets the protector flag and closes the splash without
						// navigating, as long as the reply arrives before navigation has started.
						if (responseCode == 3) {
							AppUtils.savePreference(getActivity(), PreferenceKeys.disableAccountProtectorKey, true);
							handler11.removeCallbacks(startAppRunnable);
							postHandler.removeCallbacks(navigateRunnable);
							finish();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					  Throwable error) {
			ErrorLogger.logError("UpdateAppData", "error:" + error.getMessage());
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}
	}
}
