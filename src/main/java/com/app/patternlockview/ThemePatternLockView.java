/*
 * Shows a themed pattern-lock screen for a locked app and decides what happens once the user draws
 * a pattern or uses a fingerprint. The constructor inflates one of two layouts depending on
 * whether an AppLockService is given; setupLayout then wires the pattern view, theme images and
 * optional mask, and loadAppInfo fills in the target app's label and icon. Drawn patterns are
 * compared as strings with the stored pattern preference and drive a small Stage machine. A match
 * calls onUnlock, which picks one of three exits, while a miss shows the wrong state, schedules a
 * one-second clear and counts toward the intruder-photo and lockout thresholds. refresh reruns
 * loadAppInfo when the view is reused, and reset clears the attempt counters.
 */
package com.app.patternlockview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.FingerprintCallback;
import com.app.common.PreferenceKeys;
import com.app.intrudersphoto.CameraCapture;
import com.app.intrudersphoto.FoolView;
import com.app.magic.MagicMaskCallback;
import com.app.magic.MagicViewClass;
import com.app.managespaceactivity.ClearDataActivity;
import com.app.managespaceactivity.ManageSpaceActivity;
import com.app.patternview.ThemePatternView;
import com.app.receiver.AppLockService;
import com.app.views.FingerPrintStateView;
import com.app.views.PopupDialog;
import com.ixnotix.applock.DashboardActivity;
import com.ixnotix.applock.ForgotPasswordActivity;
import com.ixnotix.applock.R;

import java.util.List;

/**
 * Besides extending MagicViewClass, the class holds a separate MagicViewClass in magicView, built
 * with mainLayout as its host, to show the mask over the lock.
 */
public class ThemePatternLockView extends MagicViewClass {

	/**
	 * Non-null when the lock is shown by the service as an overlay; null selects the in-app layout
	 * and makes onUnlock choose between the dashboard and clear-data exits.
	 */
	private AppLockService appLockService;
	/**
	 * Used only on the clear-data path of onUnlock, where finishScreen is called on it, so it must
	 * be non-null whenever that path can be taken.
	 */
	private ManageSpaceActivity manageSpaceActivity;

	View rootView;
	private Context appContext;
	private ThemePatternView patternView;
	private LinearLayout lockContainer;
	/**
	 * onPatternDetected handles only Draw and ConfirmWrong and throws for anything else, so a
	 * stage must be set before the first pattern arrives; setupLayout does this through
	 * setStage(Draw).
	 */
	private Stage stage;
	private ImageView forgotPasswordButton;
	private ImageView backgroundView;
	private FrameLayout mainLayout;
    private FingerPrintStateView fingerPrintStateView;
    /**
     * Consulted by onUnlock only when appLockService is null: true opens the dashboard, false
     * opens the clear-data screen.
     */
    private boolean fromDashboard;

	/**
	 * Package whose label, icon and intruder photo are used; loadAppInfo derives it from
	 * lockedPackage, and while it is empty the info lookup is skipped.
	 */
	private String targetPackage = "";
	private String lockedPackage = "";
	private String themePackage = "";

	/**
	 * The arguments are stored before setup so inflateView can see whether appLockService is null
	 * when it picks the layout.
	 */
	public ThemePatternLockView(AppLockService appLockService,String lockedPackage,String themePackage,
                                Context context, boolean dashboard, ManageSpaceActivity manageSpaceActivity) {
		super(context);
		fromDashboard = dashboard;
		this.appLockService = appLockService;
		this.lockedPackage = lockedPackage;
		this.themePackage = themePackage;
		this.manageSpaceActivity = manageSpaceActivity;
		setup(context);
	}

	/**
	 * Draw accepts a fresh pattern, ConfirmWrong shows the last pattern as wrong until it is
	 * cleared, and ConfirmCorrect is only passed through on the way to onUnlock, which sets Draw
	 * again.
	 */
	private enum Stage {
		Draw,
		ConfirmWrong,
		ConfirmCorrect
	}

	/**
	 * Any exception from inflating or laying out is printed and not rethrown, so the view can be
	 * left partly built with fields such as patternView still null.
	 */
	private void setup(Context context) {
		this.appContext = context;

		try {
			inflateView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each branch checks patternView for null because setStage is also reached through reset and
	 * onUnlock, not only after a successful inflate.
	 */
	private void setStage(Stage stage) {
		this.stage = stage;
		switch (stage) {
			case Draw:
				if (patternView != null) {
					patternView.setInputEnabled(true);
					patternView.clearPattern();
				}
				break;
			case ConfirmWrong:
				if (patternView != null) {
					patternView.setInputEnabled(true);
					// Wrong mode keeps the drawn cells visible in the error style; input stays
					// enabled so a new attempt can start at once and cancel the pending clear.
					patternView.setDisplayMode(ThemePatternView.DisplayMode.Wrong);
					scheduleReset();
				}
				break;
			case ConfirmCorrect:
				if (patternView != null) {
					// Input is turned off before onUnlock, which switches back to Draw and so
					// enables and clears the view again.
					patternView.setInputEnabled(false);
				}
				onUnlock();
				break;
			default:
				break;
		}
	}

	/**
	 * The layout is attached to this view, so inflate returns this view itself as rootView and
	 * later lookups search the inflated children.
	 */
	private void inflateView() {

        // Both layouts must contain every id looked up below, since the rest of the class uses
        // them the same way for either.
        if (appLockService != null) {
            rootView = ((LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custompatternlock,
                    this, true);
        } else {
            rootView = ((LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.locktype_custompatternlock,
                    this, true);
        }

		patternView = (ThemePatternView) rootView.findViewById(R.id.pl_pattern_pass);
		forgotPasswordButton = (ImageView) rootView.findViewById(R.id.imgforgotpassword);
		forgotPasswordButton.setOnClickListener(forgotClickListener);

		setupLayout();
	}

    /**
     * Maps fingerprint events onto indicator states: 2 when a finger is not recognised, 3 for
     * error request code 7, and 1 on success, which also unlocks; when fingerprint is unavailable
     * the indicator is hidden.
     */
    private FingerprintCallback fingerprintCallback = new FingerprintCallback() {
        @Override
        public void onNotRecognised() {
            fingerPrintStateView.setState(2);
        }

        @Override
        public void onError(int requestCode, CharSequence value) {
            if(requestCode == 7) {
                fingerPrintStateView.setState(3);
            }
        }

        @Override
        public void onRecognised() {
            fingerPrintStateView.setState(1);
            onUnlock();
        }

        @Override
        public void onUnavailable() {
            fingerPrintStateView.setVisibility(View.GONE);
        }
    };

	private void setupLayout() {
		lockContainer = (LinearLayout)rootView.findViewById(R.id.lnr);
        fingerPrintStateView = (FingerPrintStateView) rootView.findViewById(R.id.fingerprintstateview);

        // In the service overlay the lock column and fingerprint indicator are pushed down by the
        // status bar height; the casts must match the parent types in the custompatternlock
        // layout.
        if(appLockService != null) {
            LinearLayout.LayoutParams lockContainerLayoutParams =
                    (LinearLayout.LayoutParams) lockContainer.getLayoutParams();
            lockContainerLayoutParams.setMargins(0, AppUtils.getStatusBarHeight(appContext), 0, 0);
            lockContainer.setLayoutParams(lockContainerLayoutParams);

            FrameLayout.LayoutParams fingerPrintStateLayoutParams =
                    (FrameLayout.LayoutParams) fingerPrintStateView.getLayoutParams();
            fingerPrintStateLayoutParams.setMargins(0, AppUtils.getStatusBarHeight(appContext), 0, 0);
            fingerPrintStateView.setLayoutParams(fingerPrintStateLayoutParams);
        }

		// The forgot-password button appears only when this app locks itself; INVISIBLE keeps its
		// space in the layout.
		if(lockedPackage.equals(appContext.getPackageName())) {
			forgotPasswordButton.setVisibility(View.VISIBLE);
		} else {
			forgotPasswordButton.setVisibility(View.INVISIBLE);
		}

		// The theme package may supply a "more" drawable for the button; when one is returned the
		// cast requires it to be a BitmapDrawable.
		BitmapDrawable bitmapDrawable = (BitmapDrawable)
               AppUtils.getDrawableFromPackage(appContext, themePackage,
                       "more");
		if(bitmapDrawable!= null) {
			// setBackground exists from API 16, so older versions fall back to
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				forgotPasswordButton.setBackground(bitmapDrawable);
			} else {
				forgotPasswordButton.setBackgroundDrawable(bitmapDrawable);
			}
		}

		// mainLayout is looked up on this view rather than rootView; after inflateView these are
		// the same object.
		mainLayout = (FrameLayout)findViewById(R.id.lnrmain);
		backgroundView = (ImageView)rootView.findViewById(R.id.imgview);

		// The listener and theme are set before setStage(Draw), which clears any pattern and
		// enables input.
		if (patternView != null) {
			patternView.setOnPatternListener(patternListener);
			patternView.loadTheme(appContext, themePackage);
            updateStealthMode();
			setStage(Stage.Draw);
		} else {
			ErrorLogger.logError("mPatternView", "mPatternView null");
		}

        // A user-chosen background takes precedence over the theme's pattern_bg image, and either
        // is centre-cropped; loadAppInfo may later replace it with a random background.
        BitmapDrawable customBackgroundDrawable =
                AppUtils.getCustomBackgroundDrawable(appContext);
        if (customBackgroundDrawable == null) {
            BitmapDrawable drawable = (BitmapDrawable)
                    AppUtils.getDrawableFromPackage(appContext, themePackage, "pattern_bg");
            if (drawable != null) {
                backgroundView.setImageBitmap(AppUtils.centerCropBitmap(drawable.getBitmap()));
            }
        } else {
            Bitmap customBackground = customBackgroundDrawable.getBitmap();
            if (customBackground != null) {
                backgroundView.setImageBitmap(AppUtils.centerCropBitmap(customBackground));
            }
        }
		// The mask host is created here ahead of loadAppInfo, which creates it only if it is still
		// null.
		if (AppUtils.isMaskEnabled(appContext)) {
            magicView = new MagicViewClass(appContext, mainLayout, magicCallback);
        }
		loadAppInfo();
	}

    /**
     * When the pattern-visible preference equals DefaultValues.stringZero the drawn path is
     * hidden; any other value, including the default stringOne, shows it.
     */
    private void updateStealthMode() {
        String visibleMode = AppUtils.getStringPref(appContext,
                PreferenceKeys.lockPatternVisibleKey, DefaultValues.stringOne);
        if (visibleMode.equals(DefaultValues.stringZero)) {
            patternView.setInStealthMode(true);
        } else {
            patternView.setInStealthMode(false);
        }
    }

	private ImageView appIconView;
	private TextView appNameView;
	private MagicViewClass magicView;
	/**
	 * Runs on creation and on every refresh, so it resets each per-package part of the UI: label,
	 * icon, mask or pattern input, fingerprint listening, stealth mode, indicator visibility and
	 * background. All of this depends on getApplicationInfo succeeding; a NameNotFoundException
	 * leaves the previous label, icon and listener state in place.
	 */
	private void loadAppInfo() {
		appIconView = (ImageView)rootView.findViewById(R.id.imgappicon);
		ApplicationInfo appInfo = null;
		appNameView = (TextView)rootView.findViewById(R.id.txtappname);
		try {
			if(lockedPackage != null) {
                // The device admin screen is shown with this app's own label and icon
                if (lockedPackage.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {
                    targetPackage = appContext.getPackageName();
                } else {
                    targetPackage = lockedPackage;
                }

				try {
					if(targetPackage.length() > 0) {
						// An unknown or uninstalled package throws NameNotFoundException here and
						// skips everything below.
						appInfo = appContext.getPackageManager().getApplicationInfo(targetPackage, 0);
						if(appInfo != null) {
							String packageLabel = appContext.getPackageManager().getApplicationLabel(appInfo).toString();
							if (packageLabel != null) {
								appNameView.setText(packageLabel);
							}
							Drawable packageIcon = appContext.getPackageManager()
                                    .getApplicationIcon(targetPackage);
							if(packageIcon != null) {
								appIconView.setImageDrawable(packageIcon);
							}

							// With the mask on, pattern input is disabled and the listener removed
							// until onMaskDismissed restores both, so no pattern can be entered
							// behind the mask.
							if (AppUtils.isMaskEnabled(appContext)) {
								patternView.setOnPatternListener(null);
								patternView.setPatternEnabled(false);
                                if (magicView == null) {
                                    magicView = new MagicViewClass(appContext, mainLayout, magicCallback);
                                }
                                magicView.showMask();
                                magicView.showStoppedMessage(packageLabel);
								magicView.resetScanner();
							} else {
                                if(magicView != null) {
                                    magicView.hideMask();
                                }
                                patternView.setPatternEnabled(true);
                                patternView.setOnPatternListener(patternListener);

                                // Fingerprint listening starts only when both the availability
                                // flag and the user's fingerprint setting are true; with the mask
                                // on it waits for onMaskDismissed instead.
                                if(AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintAvailableKey, false)
                                        && AppUtils.getBooleanPref(appContext, PreferenceKeys.fingerPrintKey, false)) {
                                    AppUtils.startFingerprintListening(appLockService, appContext, fingerprintCallback);
                                }
							}

                            updateStealthMode();

                            // Indicator visibility follows the user's fingerprint setting alone,
                            // without the availability flag checked above.
                            if(AppUtils.getBooleanPref(appContext,
                                    PreferenceKeys.fingerPrintKey, false)) {
                                fingerPrintStateView.setVisibility(View.VISIBLE);
                            } else {
                                fingerPrintStateView.setVisibility(View.GONE);
                            }

                            // A random background, when one is returned, replaces the one chosen
                            // in setupLayout.
                            if(appContext != null) {
                                BitmapDrawable bgDraw = AppUtils.getRandomBackDrawable(appContext);
                                if(bgDraw != null) {
                                    Bitmap bgBitmap = bgDraw.getBitmap();
                                    if(bgBitmap != null) {
                                        backgroundView.setImageBitmap(AppUtils.centerCropBitmap(bgBitmap));
                                    }
                                }
                            }
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted on patternView so it runs on the UI thread and can be removed by cancelReset through
	 * this same instance.
	 */
	private final Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			if (patternView != null)
				patternView.clearPattern();
		}
	};

	private void cancelReset() {
		if (patternView != null)
			patternView.removeCallbacks(resetRunnable);
	}

	/**
	 * Cancelling first leaves a single pending clear, due 1000 ms after the latest wrong attempt;
	 * for example, misses at 0 ms and 600 ms clear the view at 1600 ms.
	 */
	private void scheduleReset() {
		cancelReset();
		if (patternView != null) {
			patternView.postDelayed(resetRunnable, 1000);
		}
	}

	ThemePatternView.PatternListener patternListener = new ThemePatternView.PatternListener() {
		@Override
		public void onPatternStart() {
			// A new stroke cancels the pending clear, which would otherwise wipe the cells being
			// drawn, and switches from the wrong style back to normal.
			cancelReset();
			if(patternView != null) {
				patternView.setDisplayMode(ThemePatternView.DisplayMode.Correct);
			}
		}

		@Override
		public void onPatternCleared() {

		}

		@Override
		public void onPatternDetected(List<ThemePatternView.Cell> pattern) {
            // The stored pattern is compared with the list's toString form, so it must have been
            // saved in that same string format to ever match.
            String stored = AppUtils.getStringPref(appContext,
                    PreferenceKeys.setPatternKey, "");
			// Draw and ConfirmWrong behave the same: a match unlocks, and a miss stays in
			// ConfirmWrong, restarts the one-second clear and counts a wrong attempt.
			switch (stage) {
				case Draw:
                    if (stored.equals(pattern.toString())) {
                        setStage(Stage.ConfirmCorrect);
                    } else {
						setStage(Stage.ConfirmWrong);
                        onWrongAttempt();
					}
					break;
				case ConfirmWrong:
                    if (stored.equals(pattern.toString())) {
                        setStage(Stage.ConfirmCorrect);
                    } else {
                        setStage(Stage.ConfirmWrong);
                        onWrongAttempt();
                    }
					break;
				default:
					throw new IllegalStateException("Unexpected stage " + stage
							+ " when " + "entering the pattern.");
			}
		}

		@Override
		public void onPatternCellAdded(List<ThemePatternView.Cell> pattern) {
			// Vibrates for 50 ms per added cell when the vibrate preference equals stringOne,
			// which is also its default.
			if (AppUtils.getStringPref(appContext,
                    PreferenceKeys.lockPatternVibrateKey,
                    DefaultValues.stringOne).equals(DefaultValues.stringOne)) {
				Vibrator v = (Vibrator) appContext
						.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(50);
			}
		}
	};

	/**
	 * onMaskDismissed gives input back to the pattern and starts fingerprint listening under the
	 * same two preferences used in loadAppInfo; onCrashConfirmed leaves to the home screen.
	 */
	private MagicMaskCallback magicCallback = new MagicMaskCallback() {
        @Override
        public void onMaskDismissed() {
            patternView.setPatternEnabled(true);
            patternView.setOnPatternListener(patternListener);
            if(AppUtils.getBooleanPref(appContext,
                    PreferenceKeys.fingerPrintAvailableKey, false)) {
                if(AppUtils.getBooleanPref(appContext,
                        PreferenceKeys.fingerPrintKey, false)) {
                    AppUtils.startFingerprintListening(appLockService,
                            appContext, fingerprintCallback);
                }
            }
        }
        @Override
        public void onCrashConfirmed() {
            goHome();
        }
    };

	/**
	 * Starts the launcher as a new task, then hides the service overlay 250 ms later through a
	 * Handler on the calling thread's looper.
	 */
	private void goHome() {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(homeIntent);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(appLockService != null) {
                    AppLockService.hideThemePatternLock();
                }
            }
        }, 250);
    }

    /**
     * Returning to Draw first leaves the view ready if it is shown again. Exactly one branch runs:
     * the service path hides the overlay and marks lockedPackage as temporarily unlocked after 250
     * ms, the dashboard path reads launchIntent and so needs setIntent called first, and the last
     * path opens ClearDataActivity and finishes the manage-space screen.
     */
    private void onUnlock() {
		setStage(Stage.Draw);
        if (appLockService != null){
            appLockService.maybeShowInterstitial(appContext);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLockService.hideThemePatternLock();
                    appLockService.markTempUnlock(lockedPackage);
                }
            }, 250);
        } else if (fromDashboard) {
            Intent dashboardIntent =
                    new Intent(appContext, DashboardActivity.class);
            dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only the presence of the "theme" extra is carried over, with a fixed value.
            if(launchIntent.hasExtra("theme")) {
                dashboardIntent.putExtra("theme", "theme");
            }
            appContext.startActivity(dashboardIntent);
        } else if(appLockService == null && !fromDashboard) {
            final Intent clearDataIntent = new Intent(appContext, ClearDataActivity.class);
            clearDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(clearDataIntent);
            manageSpaceActivity.finishScreen();
            reset();
        }
    }

    /**
     * intruderPhotoTaken limits the camera capture to once per lock session; reset is the only
     * method that clears it and wrongAttempts.
     */
    private boolean intruderPhotoTaken = false;
    private int wrongAttempts = 0;
    /**
     * The threshold is the wrongAttemptCountKey preference parsed as an int, default 3. With
     * intruder photos on and a photo flagged as added, reaching it takes one photo and locks out
     * on that and every later miss; with photos on alone, only the photo is taken; the
     * fool-snooper option is checked only when photos are off. Example with 3: misses one and two
     * do nothing, and miss three captures a photo for targetPackage.
     */
    private void onWrongAttempt() {
		wrongAttempts = wrongAttempts + 1;
        ErrorLogger.logError("Default_Wrong_Attempt", "Default_Wrong_Attempt "
               +  AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3") + " WrongAttempt " + wrongAttempts);
        if(AppUtils.getStringPref(appContext,
                PreferenceKeys.photoCaptureIntrudersOnOffKey,
                DefaultValues.stringZero)
                .equals(DefaultValues.stringOne) &&
                AppUtils.getStringPref(appContext,
                        PreferenceKeys.isIntruderPhotoAddedKey,
                        DefaultValues.stringZero)
                        .equals(DefaultValues.stringOne)) {
            if (!intruderPhotoTaken) {
                if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttempts) {
                    intruderPhotoTaken = true;
                    CameraCapture cameraCapture = new CameraCapture(appContext);
                    cameraCapture.startCapture(targetPackage);
                }
            }
            if(Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttempts) {
                onIntruderLockout();
            }
        } else if (AppUtils.getStringPref(appContext,
                PreferenceKeys.photoCaptureIntrudersOnOffKey,
                DefaultValues.stringZero)
                .equals(DefaultValues.stringOne)) {
            if (!intruderPhotoTaken) {
                if (Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttempts) {
                    intruderPhotoTaken = true;
                    CameraCapture cameraCapture = new CameraCapture(appContext);
                    cameraCapture.startCapture(targetPackage);
                }
            }
        } else if (AppUtils.getStringPref(appContext, PreferenceKeys.foolSnooperOnOffKey,
                DefaultValues.stringZero)
                .equals(DefaultValues.stringOne)) {
            if(Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.wrongAttemptCountKey, "3")) <= wrongAttempts) {
                onIntruderLockout();
            }
        }
	}

	/**
	 * Sends the user home, hides the service overlay when there is one, and creates a FoolView
	 * with argument "-1".
	 */
	private void onIntruderLockout() {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(homeIntent);

        if(appLockService != null) {
            AppLockService.hideThemePatternLock();
        }

		new FoolView(appContext, "-1");
	}

    private Intent launchIntent;

    /**
     * Must be called before a dashboard unlock, since onUnlock reads the "theme" extra from this
     * intent.
     */
    public void setIntent(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

	/**
	 * Reuses the inflated view for new arguments: the layout chosen at inflation stays, and only
	 * loadAppInfo runs again, so theme images set in setupLayout are not reloaded from a new
	 * themePackage.
	 */
	public void refresh(AppLockService appLockService, String lockedPackage,String themePackage,
                       Context context, boolean dashboard, ManageSpaceActivity manageSpaceActivity) {
        fromDashboard = dashboard;
		this.appLockService = appLockService;
		this.lockedPackage = lockedPackage;
		this.themePackage = themePackage;
		this.manageSpaceActivity = manageSpaceActivity;
		loadAppInfo();
	}

	/**
	 * Only reads the stored flag; nothing in this class writes it.
	 */
	public boolean isBackgroundChanged() {
		return AppUtils.getBooleanPref(appContext,
                PreferenceKeys.backgroundThemeChangePerfectKey, false);
	}

    /**
     * Only the release of Back is consumed and sends the user home; the press and every other key
     * go through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            goHome();
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Builds a new popup on each click, with text chosen by whether pattern or PIN lock is
     * selected; tapping the text opens ForgotPasswordActivity as a new task, which a non-Activity
     * context requires, then dismisses the popup.
     */
    OnClickListener forgotClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0)
		{
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(appContext)
					.inflate(R.layout.pop_forgot_lock, null);
            TextView forgotPassword = (TextView)layout.findViewById(R.id.forgotpassword);
            if (AppUtils.isPatternLockSelected(appContext)) {
                forgotPassword.setText(appContext.getString(R.string.forgot_pattern));
            } else {
                forgotPassword.setText(appContext.getString(R.string.forgot_pin));
            }
			forgotPassword.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(appContext, ForgotPasswordActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appContext.startActivity(intent);
					forgotPopup.dismiss();
				}
			});

			forgotPopup = new PopupDialog(appContext, R.style.PopupAnimation, layout, layout);
			forgotPopup.show(forgotPasswordButton);
		}
	};

    /**
     * Holds the latest popup so the inner click listener can dismiss it.
     */
    private PopupDialog forgotPopup;

    public String getThemePackage() {
        return themePackage;
    }

	/**
	 * Zeroes the wrong-attempt count and photo flag and returns to Draw; when the target is the
	 * device admin screen it also stores stringFalse under lockKey.
	 */
	public void reset() {
		try {
            if (targetPackage.equalsIgnoreCase("com.android.settings.DeviceAdminAdd")) {
                AppUtils.savePreference(appContext,
                        PreferenceKeys.lockKey, DefaultValues.stringFalse);
            }
			
			wrongAttempts = 0;
			intruderPhotoTaken = false;
			
			setStage(Stage.Draw);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
