/*
 * Previews a chosen background image behind a themed four-digit PIN keypad, and saves that image
 * as the background when the apply button is tapped. The image path comes from the intent's "file"
 * extra. It is decoded, center-cropped and shown in initViews, which also wires the keys and then
 * has loadThemeDrawables style every key, dot and panel. Styling comes from the saved theme
 * package when that package is installed, otherwise from this app's own package. Key taps fill the
 * four dots in order; the fourth disables the keypad and posts a delayed message that clears all
 * dots and re-enables the keys one second later.
 */
package com.ixnotix.applock;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;

import java.io.File;

public class ShowBackgroundPinActivity extends BaseActivity {

	/**
	 * The forgot-password view only receives a themed background here; no click listener is
	 * attached to it in this class.
	 */
	private ImageView appliedButton, forgotPasswordButton;
	private TextView pinMessage;
	/**
	 * Each dot's view tag holds the digit typed into that slot, or null when the slot is empty, so
	 * the tags are the only record of input progress: enterDigit fills the first null slot and
	 * clearListener empties the last non-null one.
	 */
	private ImageView pinDot1, pinDot2, pinDot3, pinDot4;
	private ImageView numKey1, numKey2, numKey3, numKey4, numKey5, numKey6, numKey7, numKey8, numKey9, numKey0, clearKey;
	/**
	 * Bitmap decoded from the intent's file and shown in backgroundImage; the activity owns it and
	 * recycles it in onDestroy, so it must not be handed to anything that outlives the activity.
	 */
	Bitmap background;
	/**
	 * An empty string means "use this app's own drawables"; every lookup in loadThemeDrawables
	 * branches on its length, so it must be set before that method runs.
	 */
	private String themePackage = "";
	private ImageView backgroundImage;
	/**
	 * Shared dot drawables, used for all four dots when hasPinInputOn is true; they stay null in
	 * the other mode.
	 */
	private Drawable pinInputOn = null, pinInputOff = null, pinInputWrong = null;
	/**
	 * Chooses between two theme layouts: true when the chosen package has a "pin_input_on"
	 * drawable, meaning one on/off pair serves every dot; false means each dot has its own
	 * numbered set in the pinInputN fields.
	 */
	private boolean hasPinInputOn = true;
	private LinearLayout inputLayout;
	/**
	 * Per-dot drawables, loaded only when hasPinInputOn is false; any may stay null if the package
	 * lacks that name.
	 */
	private Drawable pinInput1On = null, pinInput1Off = null, pinInput1Error = null;
	private Drawable pinInput2On = null, pinInput2Off = null, pinInput2Error = null;
	private Drawable pinInput3On = null, pinInput3Off = null, pinInput3Error = null;
	private Drawable pinInput4On = null, pinInput4Off = null, pinInput4Error = null;

	/**
	 * Main-looper handler, created in initViews, that performs the delayed reset after the fourth
	 * digit; it must exist before any key can be tapped.
	 */
	private Handler handler;
	/**
	 * Applies the previewed image as the background, but only when it differs from the one already
	 * saved; tapping apply on the current background does nothing and leaves the activity open.
	 */
	View.OnClickListener applyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The saved value defaults to "" when absent, so on first use any real path counts as
			// a change and is saved.
			if (!AppUtils.getStringPref(getActivity(), PreferenceKeys.backgroundThemePerfectKey, "").equals(
					getIntent().getStringExtra("file"))) {
				AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemePerfectKey, getIntent()
						.getStringExtra("file"));
				// Sets the change flag alongside the path, so code that reads these preferences
				// can tell a new background was chosen; the toast and finish only happen after
				// both writes.
				AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
				AppUtils.showToast(getActivity(), R.string.background_applied);
				finish();
			}
		}
	};

	/**
	 * Each digit key forwards its own digit string to enterDigit; the ten listeners differ only in
	 * that value.
	 */
	View.OnClickListener digit1Listener = new View.OnClickListener() {
		public void onClick(View v) {
			enterDigit("1");
		}
	};
	View.OnClickListener digit2Listener = new View.OnClickListener() {
		public void onClick(View v) {
			enterDigit("2");
		}
	};

	View.OnClickListener digit3Listener = new View.OnClickListener() {
		public void onClick(View v) {
			enterDigit("3");
		}
	};
	View.OnClickListener digit4Listener = new View.OnClickListener() {
		public void onClick(View v) {
			enterDigit("4");
		}
	};
	View.OnClickListener digit5Listener = new View.OnClickListener() {
		public void onClick(View v) {
			enterDigit("5");
		}
	};
	View.OnClickListener digit6Listener = new View.OnClickListener() {
		public void onClick(View v) {
			enterDigit("6");
		}
	};
	View.OnClickListener digit7Listener = new View.OnClickListener() {
		public void onClick(View v) {
			enterDigit("7");
		}
	};
	View.OnClickListener digit8Listener = new View.OnClickListener() {
		public void onClick(View v) {
			enterDigit("8");
		}
	};
	View.OnClickListener digit9Listener = new View.OnClickListener() {
		public void onClick(View v) {
			enterDigit("9");
		}
	};
	View.OnClickListener digit0Listener = new View.OnClickListener() {
		public void onClick(View v) {
			enterDigit("0");
		}
	};
	/**
	 * Backspace: removes the most recently entered digit by scanning from the fourth dot down to
	 * the first and emptying the first filled one it finds. With dots 1 and 2 filled, one tap
	 * empties dot 2 only; with all empty it does nothing.
	 */
	View.OnClickListener clearListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The scan must run from the last dot backwards, because enterDigit fills from the
			// first forwards; scanning the other way would erase the oldest digit instead of the
			// newest.
			if (pinDot4.getTag() != null) {
				pinDot4.setTag(null);
				showPin4Empty();
			}
			else if (pinDot3.getTag() != null) {
				pinDot3.setTag(null);
				showPin3Empty();
			}
			else if (pinDot2.getTag() != null) {
				pinDot2.setTag(null);
				showPin2Empty();
			}
			else if (pinDot1.getTag() != null) {
				pinDot1.setTag(null);
				showPin1Empty();
			}
		}
	};

	/**
	 * Places the digit in the first empty slot and shows that dot as filled. Tapping 7 then 3
	 * gives dot1 tag "7" and dot2 tag "3". If all four slots are already filled the call changes
	 * nothing, though that cannot happen from the keypad because the fourth digit disables it. The
	 * digits are only stored in tags and drive the dots; nothing here compares them to a saved
	 * PIN.
	 */
	private void enterDigit(String digit) {
		if (pinDot1.getTag() == null) {
			pinDot1.setTag("" + digit);
			showPin1Filled();
		}
		else if (pinDot2.getTag() == null) {
			pinDot2.setTag("" + digit);
			showPin2Filled();
		}
		else if (pinDot3.getTag() == null) {
			pinDot3.setTag("" + digit);
			showPin3Filled();
		}
		else if (pinDot4.getTag() == null) {
			pinDot4.setTag("" + digit);
			showPin4Filled();
			// Locks every key, including clear, during the one-second pause so no fifth digit or
			// backspace can change the dots before the handler resets them.
			setKeypadEnabled(false);
			// The handler acts only on what == 3, so this value must match the check in
			// handleMessage; the 1000 ms delay is how long the four filled dots stay visible.
			Message message = new Message();
			message.what = 3;
			handler.sendMessageDelayed(message, 1000);
		}
	}

	/**
	 * Enables or disables all ten digit keys and the clear key together; the handler calls it with
	 * true after the reset.
	 */
	private void setKeypadEnabled(boolean flag) {
		numKey0.setEnabled(flag);
		numKey1.setEnabled(flag);
		numKey2.setEnabled(flag);
		numKey3.setEnabled(flag);
		numKey4.setEnabled(flag);
		numKey5.setEnabled(flag);
		numKey6.setEnabled(flag);
		numKey7.setEnabled(flag);
		numKey8.setEnabled(flag);
		numKey9.setEnabled(flag);
		clearKey.setEnabled(flag);
	}

	/**
	 * Initialize views
	 */
	private void initViews() {
		// The apply button is wired first so that applyListener can be triggered once the layout
		// is shown; its icon is set last, by loadAppliedIcon.
		appliedButton = (ImageView) findViewById(R.id.imgapplied);
		appliedButton.setOnClickListener(applyListener);
		backgroundImage = (ImageView) findViewById(R.id.imgbackground);
		// Precondition: the intent must carry a "file" extra, because the File constructor throws
		// on a null path; a missing or unreadable file only leaves the default image in place.
		File file = new File(getIntent().getStringExtra("file"));
		ErrorLogger.logError("file.getAbsolutePath", "file " + file.getAbsolutePath());
		if (file.exists()) {
			if (file.exists()) {
				// The BitmapDrawable path constructor decodes the file itself; if decoding fails
				// getBitmap returns null, which the next check guards.
				Drawable drawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
				background = ((BitmapDrawable) drawable).getBitmap();
				if (background != null) {
					// The cropped result replaces the field, so the bitmap recycled in onDestroy
					// is the one returned by centerCropBitmap and shown on screen.
					background = AppUtils.centerCropBitmap(background);
					backgroundImage.setImageBitmap(background);
				}
			}
		}
		// Views looked up from here on are styled by loadThemeDrawables, so these lookups must all
		// finish before that call.
		inputLayout = (LinearLayout) findViewById(R.id.lnrinputbg);
		AppHelper.trackOnce(getActivity(), getString(R.string.Change_PIN));
		forgotPasswordButton = (ImageView) findViewById(R.id.imgforgotpassword);
		pinMessage = (TextView) findViewById(R.id.txt_pin_msg);
		pinDot1 = (ImageView) findViewById(R.id.imgcorrect1);
		pinDot2 = (ImageView) findViewById(R.id.imgcorrect2);
		pinDot3 = (ImageView) findViewById(R.id.imgcorrect3);
		pinDot4 = (ImageView) findViewById(R.id.imgcorrect4);
		numKey1 = (ImageView) findViewById(R.id.imgnum1);
		numKey1.setOnClickListener(digit1Listener);
		numKey2 = (ImageView) findViewById(R.id.imgnum2);
		numKey2.setOnClickListener(digit2Listener);
		numKey3 = (ImageView) findViewById(R.id.imgnum3);
		numKey3.setOnClickListener(digit3Listener);
		numKey4 = (ImageView) findViewById(R.id.imgnum4);
		numKey4.setOnClickListener(digit4Listener);
		numKey5 = (ImageView) findViewById(R.id.imgnum5);
		numKey5.setOnClickListener(digit5Listener);
		numKey6 = (ImageView) findViewById(R.id.imgnum6);
		numKey6.setOnClickListener(digit6Listener);
		numKey7 = (ImageView) findViewById(R.id.imgnum7);
		numKey7.setOnClickListener(digit7Listener);
		numKey8 = (ImageView) findViewById(R.id.imgnum8);
		numKey8.setOnClickListener(digit8Listener);
		numKey9 = (ImageView) findViewById(R.id.imgnum9);
		numKey9.setOnClickListener(digit9Listener);
		numKey0 = (ImageView) findViewById(R.id.imgnum0);
		numKey0.setOnClickListener(digit0Listener);
		clearKey = (ImageView) findViewById(R.id.imgnumclear);
		clearKey.setOnClickListener(clearListener);
		// Falls back to this app's own drawables when no theme is saved or the saved theme's
		// package is not installed, so resource lookups never target a missing package.
		if (AppUtils.isSavedThemeEmpty(getActivity())
				|| !AppUtils.isPackageInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity()))) {
			themePackage = "";
		} else {
			themePackage = AppUtils.getSavedThemePackage(getActivity());
		}

		// Bound to the main looper so the reset runs on the UI thread, which is required for
		// changing view backgrounds and enabled states.
		handler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 3) {
					// Clearing all four tags makes enterDigit start again at dot 1; the
					// backgrounds are then redrawn as empty, and only afterwards are keys
					// re-enabled, so no tap lands on a half-reset state.
					pinDot1.setTag(null);
					pinDot2.setTag(null);
					pinDot3.setTag(null);
					pinDot4.setTag(null);
					updatePinBackgrounds();
					setKeypadEnabled(true);
				}
			}
		};
		// Must come after themePackage is set and all views are found, since it reads that field
		// and styles those views.
		loadThemeDrawables();

		// Load button drawables.
		loadAppliedIcon();

	}

	/**
	 * Load apply background icon
	 */
	private void loadAppliedIcon() {
		// Uses the app's own drawable regardless of theme; if the lookup returns null the button
		// is left with no image.
		if (appliedButton != null) {
			Drawable drawable = null;
			drawable = AppUtils.getDrawableFromApp(getActivity(), "btn_check_floating");
			appliedButton.setImageDrawable(drawable);
		}
	}

	/**
	 * Loads every themed resource from the selected package in a fixed order: first it decides the
	 * dot mode, then it sets the input panel background, loads the dot drawables, styles the
	 * forgot-password view, resets the dots, and finally builds a pressed/normal drawable for each
	 * of the eleven keys. The dot drawables must be loaded before updatePinBackgrounds runs, or
	 * the dots would be drawn from null fields.
	 */
	private void loadThemeDrawables() {
		// Theme resources
		if (themePackage.length() > 0) {
			// The presence of "pin_input_on" alone decides the mode for the whole screen; a
			// package that has it but lacks "pin_input_off" still uses shared mode, with empty
			// dots left unstyled.
			if (AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input_on") != null) {
				hasPinInputOn = true;
			} else {
				hasPinInputOn = false;
			}
		} else if (AppUtils.getPackageDrawable(getActivity(), getPackageName(), "pin_input_on") != null) {
			hasPinInputOn = true;
		} else {
			hasPinInputOn = false;
		}
		// When the package has no "bg_input" drawable, the lookup returns null and the panel keeps
		// whatever background the layout gave it.
		if (themePackage.length() > 0) {
			BitmapDrawable drawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(),
					themePackage, "bg_input");
			if (drawable != null) {
				// setBackground exists only from API 16 (JELLY_BEAN); older versions need the
				// deprecated setBackgroundDrawable, which does the same thing.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					inputLayout.setBackground(drawable);
				} else {
					inputLayout.setBackgroundDrawable(drawable);
				}
			}
		} else {
			BitmapDrawable drawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(),
					getPackageName(), "bg_input");
			if (drawable != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					inputLayout.setBackground(drawable);
				} else {
					inputLayout.setBackgroundDrawable(drawable);
				}
			}
		}

		// Loads only the set that matches the mode, so the fields of the other mode stay null
		// throughout the activity's life.
		if (themePackage.length() > 0) {
			if (hasPinInputOn) {
				pinInputOn = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input_on");
				pinInputOff = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input_off");
				pinInputWrong = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input_wrong");
			} else {
				pinInput1On = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input1_on");
				pinInput1Off = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input1_off");
				pinInput1Error = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input1_error");
				pinInput2On = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input2_on");
				pinInput2Off = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input2_off");
				pinInput2Error = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input2_error");
				pinInput3On = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input3_on");
				pinInput3Off = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input3_off");
				pinInput3Error = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input3_error");
				pinInput4On = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input4_on");
				pinInput4Off = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input4_off");
				pinInput4Error = AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_input4_error");
			}

		} else {
			// Same loading as the theme branch, but names are resolved in this app's own package.
			if (hasPinInputOn) {
				pinInputOn = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input_on");
				pinInputOff = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input_off");
				pinInputWrong = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input_wrong");
			} else
			{
				pinInput1On = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input1_on");
				pinInput1Off = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input1_off");
				pinInput1Error = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input1_error");
				pinInput2On = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input2_on");
				pinInput2Off = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input2_off");
				pinInput2Error = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input2_error");
				pinInput3On = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input3_on");
				pinInput3Off = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input3_off");
				pinInput3Error = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input3_error");
				pinInput4On = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input4_on");
				pinInput4Off = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input4_off");
				pinInput4Error = AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(),
						"pin_input4_error");
			}
		}

		// update forgot password button background
		if (themePackage.length() > 0) {
			// When the chosen package has no "more" drawable, the view keeps its layout
			// background.
			BitmapDrawable drawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(),
					themePackage, "more");
			if (drawable != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					forgotPasswordButton.setBackground(drawable);
				} else {
					forgotPasswordButton.setBackgroundDrawable(drawable);
				}
			}
		} else {
			BitmapDrawable drawable = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(),
					getActivity().getPackageName(), "more");
			if (drawable != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					forgotPasswordButton.setBackground(drawable);
				} else {
					forgotPasswordButton.setBackgroundDrawable(drawable);
				}
			}
		}

		// update pin bullets background
		updatePinBackgrounds();
		// Load numpad1 drawable from app
		StateListDrawable listDrawable = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the pressed entry must be
		// added before the empty set, which matches every state; reversing them would show the
		// normal image even while the key is pressed.
		if (themePackage.length() > 0) {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), themePackage, "pin1_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin1_off"));
		} else {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin1_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(),
					getActivity().getPackageName(), "pin1_off"));
		}
		// Key 1 shows the drawable as its image rather than its background, so the pressed look
		// follows the key's own touch state; the same pattern repeats for each key below.
		numKey1.setImageDrawable(listDrawable);
		// Load numpad2 drawable from app
		listDrawable = new StateListDrawable();
		if (themePackage.length() > 0) {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), themePackage, "pin2_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin2_off"));
		} else {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin2_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(),
					getActivity().getPackageName(), "pin2_off"));
		}
		numKey2.setImageDrawable(listDrawable);
		// Load numpad3 drawable from app
		listDrawable = new StateListDrawable();
		if (themePackage.length() > 0) {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), themePackage, "pin3_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin3_off"));
		} else {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin3_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(),
					getActivity().getPackageName(), "pin3_off"));
		}
		numKey3.setImageDrawable(listDrawable);
		// Load numpad4 drawable from app
		listDrawable = new StateListDrawable();
		if (themePackage.length() > 0) {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), themePackage, "pin4_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin4_off"));
		} else {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin4_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(),
					getActivity().getPackageName(), "pin4_off"));
		}
		numKey4.setImageDrawable(listDrawable);
		// Load numpad5 drawable from app
		listDrawable = new StateListDrawable();
		if (themePackage.length() > 0) {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), themePackage, "pin5_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin5_off"));
		} else {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin5_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(),
					getActivity().getPackageName(), "pin5_off"));
		}
		numKey5.setImageDrawable(listDrawable);
		// Load numpad6 drawable from app
		listDrawable = new StateListDrawable();
		if (themePackage.length() > 0) {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), themePackage, "pin6_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin6_off"));
		} else {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin6_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(),
					getActivity().getPackageName(), "pin6_off"));
		}
		numKey6.setImageDrawable(listDrawable);
		// Load numpad7 drawable from app
		listDrawable = new StateListDrawable();
		if (themePackage.length() > 0) {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), themePackage, "pin7_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin7_off"));
		} else {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin7_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(),
					getActivity().getPackageName(), "pin7_off"));
		}
		numKey7.setImageDrawable(listDrawable);
		// Load numpad8 drawable from app
		listDrawable = new StateListDrawable();
		if (themePackage.length() > 0) {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), themePackage, "pin8_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin8_off"));
		} else {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin8_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(),
					getActivity().getPackageName(), "pin8_off"));
		}
		numKey8.setImageDrawable(listDrawable);
		// Load numpad9 drawable from app
		listDrawable = new StateListDrawable();
		if (themePackage.length() > 0) {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), themePackage, "pin9_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin9_off"));
		} else {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin9_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(),
					getActivity().getPackageName(), "pin9_off"));
		}
		numKey9.setImageDrawable(listDrawable);
		// Load numpad0 drawable from app
		listDrawable = new StateListDrawable();
		if (themePackage.length() > 0) {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), themePackage, "pin0_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(), themePackage, "pin0_off"));
		} else {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin0_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(),
					getActivity().getPackageName(), "pin0_off"));
		}
		numKey0.setImageDrawable(listDrawable);

		// Load clear key drawable from app
		listDrawable = new StateListDrawable();
		// The clear key uses the "pin_cancle" resource names, which a theme package must provide
		// under exactly those names.
		if (themePackage.length() > 0) {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), themePackage, "pin_cancle_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(), themePackage,
					"pin_cancle_off"));
		} else {
			listDrawable.addState(new int[] { android.R.attr.state_pressed },
					AppUtils.getPackageDrawable(getActivity(), getActivity().getPackageName(), "pin_cancle_on"));
			listDrawable.addState(new int[] {}, AppUtils.getPackageDrawable(getActivity(),
					getActivity().getPackageName(), "pin_cancle_off"));
		}

		// The clear key is styled last; after this every key has a pressed and a normal image, or
		// null entries where the package lacks a name.
		clearKey.setImageDrawable(listDrawable);

	}

	/**
	 * Redraws all four dots as empty, both after theme load and after each timed reset.
	 */
	private void updatePinBackgrounds() {
		if (hasPinInputOn) {
			// In shared mode, a missing off drawable leaves the dots unchanged.
			if (pinInputOff != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot1.setBackground(pinInputOff);
					pinDot2.setBackground(pinInputOff);
					pinDot4.setBackground(pinInputOff);
					pinDot3.setBackground(pinInputOff);
				} else {
					pinDot1.setBackgroundDrawable(pinInputOff);
					pinDot2.setBackgroundDrawable(pinInputOff);
					pinDot3.setBackgroundDrawable(pinInputOff);
					pinDot4.setBackgroundDrawable(pinInputOff);
				}
			}
		} else
		{
			// update pin bullets background
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// In per-dot mode there is no null check, so a missing pinNoff drawable removes
				// that dot's background entirely.
				pinDot1.setBackground(pinInput1Off);
				pinDot2.setBackground(pinInput2Off);
				pinDot4.setBackground(pinInput4Off);
				pinDot3.setBackground(pinInput3Off);
			} else {
				pinDot1.setBackgroundDrawable(pinInput1Off);
				pinDot2.setBackgroundDrawable(pinInput2Off);
				pinDot3.setBackgroundDrawable(pinInput3Off);
				pinDot4.setBackgroundDrawable(pinInput4Off);
			}
		}
	}

	/**
	 * Shows dot 1 as filled, using the shared on drawable or dot 1's own; if the relevant drawable
	 * is null the dot keeps its current look. The other show methods follow this same pattern for
	 * their dot.
	 */
	private void showPin1Filled() {

		if (hasPinInputOn) {
			if (pinInputOn != null) {

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot1.setBackground(pinInputOn);
				} else {
					pinDot1.setBackgroundDrawable(pinInputOn);
				}
			}

		} else {

			// Per-dot mode: only dot 1's on drawable applies here; the other dots' drawables are
			// never used for this slot.
			if (pinInput1On != null) {

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot1.setBackground(pinInput1On);
				} else {
					pinDot1.setBackgroundDrawable(pinInput1On);
				}
			}

		}
	}

	/**
	 * Empty correct 1
	 */
	private void showPin1Empty() {

		// Called from clearListener after dot 1's tag is nulled; it reverts only the background,
		// and does nothing visible if the off drawable is null.
		if (hasPinInputOn) {
			if (pinInputOff != null) {

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot1.setBackground(pinInputOff);
				} else {
					pinDot1.setBackgroundDrawable(pinInputOff);
				}
			}
		} else {
			if (pinInput1Off != null) {

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot1.setBackground(pinInput1Off);
				} else {
					pinDot1.setBackgroundDrawable(pinInput1Off);
				}
			}
		}
	}

	/**
	 * Reached from enterDigit once dot 1 is filled and dot 2's tag has just been set.
	 */
	private void showPin2Filled() {

		if (hasPinInputOn) {
			if (pinInputOn != null) {

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot2.setBackground(pinInputOn);
				} else {
					pinDot2.setBackgroundDrawable(pinInputOn);
				}
			}
		} else {
			if (pinInput2On != null) {

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot2.setBackground(pinInput2On);
				} else {
					pinDot2.setBackgroundDrawable(pinInput2On);
				}
			}

		}
	}

	/**
	 * Empty correct 2
	 */
	private void showPin2Empty() {

		// Reverts dot 2 when clear removes the second digit; dots 1, 3 and 4 are untouched.
		if (hasPinInputOn) {

			if (pinInputOff != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot2.setBackground(pinInputOff);
				} else {
					pinDot2.setBackgroundDrawable(pinInputOff);
				}
			}
		} else {

			if (pinInput2Off != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot2.setBackground(pinInput2Off);
				} else {
					pinDot2.setBackgroundDrawable(pinInput2Off);
				}
			}

		}
	}

	/**
	 * Show correct 3
	 */
	private void showPin3Filled() {

		// Reached when the third digit is entered; the fourth dot still shows empty until the next
		// tap.
		if (hasPinInputOn) {
			if (pinInputOn != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot3.setBackground(pinInputOn);
				} else {
					pinDot3.setBackgroundDrawable(pinInputOn);
				}
			}
		} else {
			if (pinInput3On != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot3.setBackground(pinInput3On);
				} else {
					pinDot3.setBackgroundDrawable(pinInput3On);
				}
			}

		}
	}

	/**
	 * Empty correct 3
	 */
	private void showPin3Empty() {
		// Reverts dot 3 when clear removes the third digit; it cannot run for dot 4's digit
		// because clearListener checks dot 4 first.
		if (hasPinInputOn) {
			if (pinInputOff != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot3.setBackground(pinInputOff);
				} else {
					pinDot3.setBackgroundDrawable(pinInputOff);
				}
			}
		} else {
			if (pinInput3Off != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot3.setBackground(pinInput3Off);
				} else {
					pinDot3.setBackgroundDrawable(pinInput3Off);
				}
			}

		}
	}

	/**
	 * Show correct 4
	 */
	private void showPin4Filled() {

		// Filling dot 4 happens just before the keypad locks, so this look stays for the
		// one-second pause until the handler redraws every dot as empty.
		if (hasPinInputOn) {
			if (pinInputOn != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot4.setBackground(pinInputOn);
				} else {
					pinDot4.setBackgroundDrawable(pinInputOn);
				}
			}

		} else {
			if (pinInput4On != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot4.setBackground(pinInput4On);
				} else {
					pinDot4.setBackgroundDrawable(pinInput4On);
				}
			}

		}
	}

	/**
	 * Empty correct 4
	 */
	private void showPin4Empty() {

		// Reachable only before the fourth digit triggers the lock; afterwards the clear key is
		// disabled until the handler's reset.
		if (hasPinInputOn) {
			if (pinInputOff != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot4.setBackground(pinInputOff);
				} else {
					pinDot4.setBackgroundDrawable(pinInputOff);
				}
			}
		} else
		{
			if (pinInput4Off != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					pinDot4.setBackground(pinInput4Off);
				} else {
					pinDot4.setBackgroundDrawable(pinInput4Off);
				}
			}

		}
	}

	/**
	 * The layout must be set before initViews, since every findViewById there would otherwise
	 * return null and the following calls on those views would fail.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showbackgroundpinactivity);
		initViews();
	}

	/**
	 * Frees the preview bitmap's pixel memory when the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The isRecycled check skips a bitmap that has already been freed, and the null check
		// covers a file that did not decode.
		if (background != null && !background.isRecycled()) {
			background.recycle();
			// Only requests a garbage collection right after recycling; the runtime may run it
			// later or not at all.
			Runtime.getRuntime().gc();
		}
	}
}
