/*
 * Runs the screen for changing a picture lock. The user first repeats the saved touch points, then
 * taps a new set, then repeats that set, and the new set is stored as JSON in preferences.
 * initPages loads the point count and the saved points, picks the background and touch color from
 * a theme package, a custom image or this app, and adds a TouchSurfaceView over the layout. The
 * inner view's onTouchEvent drives all three phases through flags and counters shared with the
 * activity. It draws a circle at each press and clears it shortly after release.
 */
package com.ixnotix.applock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.dispatch.AppHelper;
import com.app.model.Bounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ChangePictureLockActivity extends BaseActivity{
	private ImageView imgBackground;
	private SurfaceView surfaceView;
	private FrameLayout layoutOnGoingProcess;
	private TextView txt_mess;
	private SurfaceHolder surfaceHolder;

	// Location of touched point
	private float x;
	private float y;

	// touch points
	private float pLeft;
	/**
	 * With pLeft, these hold the edges of a 200-pixel square around the latest touch, recomputed
	 * on every event before any phase logic runs.
	 */
	private float pRight;
	private float pTop;
	private float pBottom;

	/**
	 * Stays empty unless a saved theme package is installed; a non-empty value makes the
	 * background and touch color come from that package.
	 */
	private String SelectedThemePackageName = "";
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// default
	private int touchPoint = 3;
	/**
	 * touchPointAdded counts taps in the set phase, touchPointConfirmed in the confirm phase and
	 * previoustouchPointConfirmed in the verify phase; the last two start at 1, so the switch
	 * cases in onTouchEvent map value n to list index n-1.
	 */
	private int touchPointAdded = 1;
	private int touchPointConfirmed = 1;
	private int previoustouchPointConfirmed = 1;
	
	//pointclasses
	private ArrayList<Bounds> pointClasses = new ArrayList<Bounds>();
	/**
	 * pointClasses only tracks progress of the set being entered and is emptied when full;
	 * pointClasses1 keeps the same Bounds as the new set that is later checked and saved.
	 */
	private ArrayList<Bounds> pointClasses1 = new ArrayList<Bounds>();
	
	//SharePreference
	private ArrayList<Bounds> sharePointsClasses = new ArrayList<Bounds>();
	
	//touch
	private boolean isTouch = true;
	/**
	 * isConfirmInPreviousEnterTouch selects verifying the saved points, else isTouch selects
	 * setting new ones, else confirming; isConfirmTouch accumulates whether every touch of a pass
	 * hit, and isComplete stops all handling once the new set is saved.
	 */
	private boolean isConfirmTouch = false;
	private boolean isConfirmInPreviousEnterTouch = true;
	private boolean isComplete = false;
	
	private void setMessage(String text){
		txt_mess.setText(text);
	}

	private void initPages() {
		
		// Integer.parseInt throws if the stored count is not a number; the default string gives
		// three points.
		touchPoint=Integer.parseInt(AppUtils.getStringPref(getActivity(), PreferenceKeys.touchNumberKey, "3"));
		String savedPoints = AppUtils.getStringPref(getActivity(), PreferenceKeys.touchPointStringKey, "");
		
		// Without saved JSON, sharePointsClasses stays empty, yet the verify phase reads it by
		// index, so it must hold at least touchPoint entries.
		if(savedPoints != null && savedPoints.length()>0)
		{
			Gson gson=new Gson();
			// The TypeToken keeps the generic element type so Gson builds Bounds objects rather
			// than untyped maps.
			Type collectionType = new TypeToken<ArrayList<Bounds>>(){}.getType();
			sharePointsClasses= gson.fromJson(savedPoints, collectionType);	
		}
		
		ErrorLogger.logError("Set_Touch_Point", "Set_Touch_Point " + touchPoint);
		AppHelper.trackOnce(getActivity(), getString(R.string.Set_Picture));
		
		//message
		txt_mess = (TextView) findViewById(R.id.txt_picture_msg);	
		setMessage(getString(R.string.enter_current_touch_to_verify));

		layoutOnGoingProcess = (FrameLayout) findViewById(R.id.lnrmain);

		imgBackground = (ImageView) findViewById(R.id.imgview);

		// A theme is used only when one is saved and its package is still installed.
		if(!AppUtils.isSavedThemeEmpty(getActivity()))
		{
			if(AppUtils.isPackageInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity())))
			{
				SelectedThemePackageName = AppUtils.getSavedThemePackage(getActivity());
			}
		}
		
		BitmapDrawable bgCustomImage = AppUtils.getCustomBackgroundDrawable(getActivity());
		// A custom background image wins over the theme; only without one is the theme's
		// pattern_bg drawable set on the layout.
		if (bgCustomImage == null) {
			if(SelectedThemePackageName.length()>0)
			{
				SelectedThemePackageName = AppUtils.getSavedThemePackage(getActivity());
				ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName " + SelectedThemePackageName);
				if (layoutOnGoingProcess != null) {
					BitmapDrawable bgimage = (BitmapDrawable)AppUtils.getDrawableFromPackage(getActivity(), SelectedThemePackageName, "pattern_bg");
					if (bgimage != null)
					{
						// setBackground exists only from API 16, so older devices use the
						// deprecated setBackgroundDrawable.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							layoutOnGoingProcess.setBackgroundDrawable(bgimage);
						}else{
							layoutOnGoingProcess.setBackground(bgimage);
						}
					}
				} else {
					ErrorLogger.logError("imgview", "imgview null");
				}
			}else{
				ErrorLogger.logError("Default Theme", "Default Theme");
			}
		} else {
			Bitmap bg = bgCustomImage.getBitmap();
			if (bg != null) {
				Bitmap centertBitmap = AppUtils.centerCropBitmap(bg);
				imgBackground.setImageBitmap(centertBitmap);
			}
		}

		// The fill color for touch circles comes from the theme package's touch_color, or from
		// this app's own when no theme applies.
		if(SelectedThemePackageName.length()>0){
			paint.setColor(AppUtils.getColorFromApp(getActivity(), SelectedThemePackageName, "touch_color"));
		}else{
			paint.setColor(AppUtils.getColorFromApp(getActivity(), getPackageName(), "touch_color"));
		}
		paint.setStyle(Paint.Style.FILL);

		// The same Paint instance is handed to the view, so the xfermode changes made there also
		// change this field.
		surfaceView = new TouchSurfaceView(getActivity(), paint);

		// Putting the surface on top with a transparent pixel format lets the circles show over
		// the background while undrawn areas stay see-through.
		surfaceView.setZOrderOnTop(true);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

		layoutOnGoingProcess.addView(surfaceView);
	}

	private void finishWithDelay() {
		// Finishes half a second later through a handler on the calling thread, after the success
		// message has been set.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {					
			@Override
			public void run() {
				ChangePictureLockActivity.this.finish();
			}
		}, 500);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_picture_lock_activity);

		initPages();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the drawing cache of the touch surface added in initPages.
		this.surfaceView.destroyDrawingCache();
	}

	// Draws the touch feedback and walks through verifying the current points,
	// setting new points and confirming them.
	class TouchSurfaceView extends SurfaceView {
		/**
		 * The constructor replaces this with the activity's paint, so the Paint created here is
		 * never drawn with.
		 */
		private Paint touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public TouchSurfaceView(Context context, Paint touchPaint) {
			super(context);
			this.touchPaint = touchPaint;
		}

		/**
		 * Records one new point, but only while the count allows and the surface is valid; with an
		 * invalid surface the tap is neither drawn nor recorded.
		 */
		private void addTouchPoint() {
			
			if(touchPointAdded <= touchPoint){
				if (surfaceHolder.getSurface().isValid()) {
					// ACTION_UP handling switches the shared paint to CLEAR, so each draw sets ADD
					// again before drawing the circle.
					touchPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

					Canvas c = surfaceHolder.lockCanvas();

					// Clearing the whole surface first leaves only the newest circle visible.
					c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					c.drawCircle(x, y, DefaultValues.touchRadius, touchPaint);

					surfaceHolder.unlockCanvasAndPost(c);
					
					touchPointAdded = touchPointAdded + 1;
					
					// The fields are filled crosswise: top holds the right x edge and right holds
					// the top y edge, and the hit tests in onTouchEvent read them the same way.
					// For a tap at (300, 500) this stores left 200, top 400, right 400, bottom
					// 600, so a later tap at (350, 560) counts as a hit.
					Bounds p = new Bounds();
					p.top = pRight;
					p.left = pLeft;
					p.bottom = pBottom;
					p.right = pTop;
					
					pointClasses.add(p);
					pointClasses1.add(p);
					
					if(pointClasses != null)
					{
						// Once touchPoint taps are stored, pointClasses is emptied and isTouch
						// cleared, sending the next presses to the confirm phase while
						// pointClasses1 keeps the set.
						if(pointClasses.size() >= touchPoint)
						{
							touchPointAdded = 0;
							pointClasses.clear();
							setMessage(getString(R.string.please_confirm_touch_points));
							isTouch = false;
						}
					}
				}
			}
			
		}

		/**
		 * Draws and counts one confirm tap; the tap that pushes the count past touchPoint calls
		 * this method again, so the else branch judges the whole pass at once.
		 */
		private void confirmTouchPoint() {

			if(touchPointConfirmed <= touchPoint){
				if (surfaceHolder.getSurface().isValid()) {
					touchPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

					Canvas c = surfaceHolder.lockCanvas();

					c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					c.drawCircle(x, y, DefaultValues.touchRadius, touchPaint);

					surfaceHolder.unlockCanvasAndPost(c);
					
					touchPointConfirmed = touchPointConfirmed + 1;
					
					if(touchPointConfirmed > touchPoint){
						confirmTouchPoint();
					}
				}
			}else{
				// On a full match the new set is saved under the same key the saved points were
				// read from, replacing them, and the activity finishes.
				if(isConfirmTouch){
					isComplete = true;
					
					setMessage(getString(R.string.touch_points_success));
					
					Gson gson=new GsonBuilder().create();
					Type collectionType = new TypeToken<ArrayList<Bounds>>(){}.getType();
					String jsonString= gson.toJson(pointClasses1, collectionType);
				
					ErrorLogger.logError("previouspointClasses", "previouspointClasses size " + pointClasses1.size());
					
					AppUtils.savePreference(getActivity(), PreferenceKeys.touchPointStringKey, jsonString);
					
					finishWithDelay();
				}else{
					// On any miss the entered set is discarded and the user goes back to setting
					// points, starting from an empty list.
					touchPointConfirmed = 1;
					isConfirmTouch = false;
					isTouch = true;
					pointClasses1.clear();
					setMessage(getString(R.string.points_not_match));
				}
			}
		}

		/**
		 * Mirrors confirmTouchPoint for the saved points: each valid tap is drawn and counted, and
		 * the tap that passes touchPoint recurses once so the else branch judges the pass.
		 */
		private void previousTouchPoint() {
			
			ErrorLogger.logError("AddOldConfirmTouchPoint", "Count_Old_Confirm_Touch_Point " + previoustouchPointConfirmed + " IsConfirm " + isConfirmTouch);
			
			if(previoustouchPointConfirmed <= touchPoint){
				if (surfaceHolder.getSurface().isValid()) {
					touchPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

					Canvas c = surfaceHolder.lockCanvas();

					c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					c.drawCircle(x, y, DefaultValues.touchRadius, touchPaint);

					surfaceHolder.unlockCanvasAndPost(c);
					
					previoustouchPointConfirmed = previoustouchPointConfirmed + 1;
					
					if(previoustouchPointConfirmed > touchPoint){
						previousTouchPoint();
					}
				}
			}else{
				// A full match leaves the verify phase, and since isTouch is still true, later
				// presses go to setting new points.
				if(isConfirmTouch){
					setMessage(getString(R.string.please_set_touch_points));
					isConfirmTouch = false;
					isConfirmInPreviousEnterTouch = false;
					previoustouchPointConfirmed = 1;
				}else{
					// On a miss the counter restarts at 1 and the user must repeat the whole saved
					// sequence.
					isConfirmTouch = false;
					isConfirmInPreviousEnterTouch = true;
					previoustouchPointConfirmed = 1;
					setMessage(getString(R.string.wrong_current_touch));
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// After the new set is saved, events are still consumed but ignored.
			if(!isComplete)
			{
				x = event.getX();
				y = event.getY();

				// Edges of a 200-pixel square centered on the touch; they are stored only when a
				// point is being set.
				pLeft = x - 100.0F;
				pRight = x + 100.0F;

				pTop = y - 100.0F;
				pBottom = y + 100.0F;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					if(isConfirmInPreviousEnterTouch)
					{
						// The counter picks which saved point this press must hit: value n checks
						// index n-1. The first press sets isConfirmTouch from its own result,
						// later hits leave it as it was, and any miss sets it false, so it ends
						// true only if every press hit.
						switch (previoustouchPointConfirmed) {
						case 1:
							// check the point is in bounds
							if (x >= sharePointsClasses.get(0).left && x <= sharePointsClasses.get(0).top) {
								if (y >= sharePointsClasses.get(0).right && y <= sharePointsClasses.get(0).bottom) {
									isConfirmTouch = true;
									previousTouchPoint();
								}else{
									isConfirmTouch = false;
									previousTouchPoint();
								}
							}else{
								isConfirmTouch = false;
								previousTouchPoint();
							}
							break;
						case 2:
							// check the point is in bounds
							if (x >= sharePointsClasses.get(1).left && x <= sharePointsClasses.get(1).top) {
								if (y >= sharePointsClasses.get(1).right && y <= sharePointsClasses.get(1).bottom) {
									if(isConfirmTouch)
										isConfirmTouch = true;
									previousTouchPoint();
								}else{
									isConfirmTouch = false;
									previousTouchPoint();
								}
							}else{
								isConfirmTouch = false;
								previousTouchPoint();
							}
							break;
						case 3:
							// check the point is in bounds
							if (x >= sharePointsClasses.get(2).left && x <= sharePointsClasses.get(2).top) {
								if (y >= sharePointsClasses.get(2).right && y <= sharePointsClasses.get(2).bottom) {
									if(isConfirmTouch)
										isConfirmTouch = true;
									previousTouchPoint();
								}else{
									isConfirmTouch = false;
									previousTouchPoint();
								}
							}else{
								isConfirmTouch = false;
								previousTouchPoint();
							}
							break;
						case 4:
							// check the point is in bounds
							if (x >= sharePointsClasses.get(3).left && x <= sharePointsClasses.get(3).top) {
								if (y >= sharePointsClasses.get(3).right && y <= sharePointsClasses.get(3).bottom) {
									previousTouchPoint();
									if(isConfirmTouch)
										isConfirmTouch = true;
								}else{
									isConfirmTouch = false;
									previousTouchPoint();
								}
							}else{
								isConfirmTouch = false;
								previousTouchPoint();
							}
							break;
						case 5:
							// check the point is in bounds
							if (x >= sharePointsClasses.get(4).left && x <= sharePointsClasses.get(4).top) {
								if (y >= sharePointsClasses.get(4).right && y <= sharePointsClasses.get(4).bottom) {
									previousTouchPoint();
									if(isConfirmTouch)
										isConfirmTouch = true;
								}else{
									isConfirmTouch = false;
									previousTouchPoint();
								}
							}else{
								isConfirmTouch = false;
								previousTouchPoint();
							}
							break;
						// Case 6 only draws and counts, with no hit test.
						case 6:
							previousTouchPoint();
							break;
						}
					}else if(isTouch){
						// A press adds a point only while pointClasses holds zero to four entries;
						// it is emptied on reaching touchPoint, so its size stays below
						// touchPoint.
						if(pointClasses != null && pointClasses.size() == 0)
						{
							addTouchPoint();
						}else{
							switch (pointClasses.size()) {
							case 1:
								addTouchPoint();
								break;
							case 2:
								addTouchPoint();
								break;
							case 3:
								addTouchPoint();
								break;
							case 4:
								addTouchPoint();
								break;
							}
						}
					}else{
						// Same scheme as the verify phase, but tested against pointClasses1, the
						// set just entered.
						switch (touchPointConfirmed) {
						case 1:
							// check the point is in bounds
							if (x >= pointClasses1.get(0).left && x <= pointClasses1.get(0).top) {
								if (y >= pointClasses1.get(0).right && y <= pointClasses1.get(0).bottom) {
									isConfirmTouch = true;
									confirmTouchPoint();
								}else{
									isConfirmTouch = false;
									confirmTouchPoint();
								}
							}else{
								isConfirmTouch = false;
								confirmTouchPoint();
							}
							break;
						case 2:
							// check the point is in bounds
							if (x >= pointClasses1.get(1).left && x <= pointClasses1.get(1).top) {
								if (y >= pointClasses1.get(1).right && y <= pointClasses1.get(1).bottom) {
									if(isConfirmTouch)
										isConfirmTouch = true;
									confirmTouchPoint();
								}else{
									isConfirmTouch = false;
									confirmTouchPoint();
								}
							}else{
								isConfirmTouch = false;
								confirmTouchPoint();
							}
							break;
						case 3:
							// check the point is in bounds
							if (x >= pointClasses1.get(2).left && x <= pointClasses1.get(2).top) {
								if (y >= pointClasses1.get(2).right && y <= pointClasses1.get(2).bottom) {
									if(isConfirmTouch)
										isConfirmTouch = true;
									confirmTouchPoint();
								}else{
									isConfirmTouch = false;
									confirmTouchPoint();
								}
							}else{
								isConfirmTouch = false;
								confirmTouchPoint();
							}
							break;
						case 4:
							// check the point is in bounds
							if (x >= pointClasses1.get(3).left && x <= pointClasses1.get(3).top) {
								if (y >= pointClasses1.get(3).right && y <= pointClasses1.get(3).bottom) {
									confirmTouchPoint();
									if(isConfirmTouch)
										isConfirmTouch = true;
								}else{
									isConfirmTouch = false;
									confirmTouchPoint();
								}
							}else{
								isConfirmTouch = false;
								confirmTouchPoint();
							}
							break;
						case 5:
							// check the point is in bounds
							if (x >= pointClasses1.get(4).left && x <= pointClasses1.get(4).top) {
								if (y >= pointClasses1.get(4).right && y <= pointClasses1.get(4).bottom) {
									confirmTouchPoint();
									if(isConfirmTouch)
										isConfirmTouch = true;
								}else{
									isConfirmTouch = false;
									confirmTouchPoint();
								}
							}else{
								isConfirmTouch = false;
								confirmTouchPoint();
							}
							break;
						case 6:
							confirmTouchPoint();
							break;
						}
					}
					
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// About 100 ms after release the surface is wiped, so each circle shows only
					// briefly; the delayed run uses the x and y current when it executes.
					android.os.Handler handler = new android.os.Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (surfaceHolder.getSurface().isValid()) {
								// Change PorterDuff.Mode from ADD to CLEAR
								// (subtract).
								TouchSurfaceView.this.touchPaint.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.CLEAR));

								Canvas c = surfaceHolder.lockCanvas();

								c.drawColor(Color.TRANSPARENT,
										PorterDuff.Mode.CLEAR);

								c.drawCircle(x, y, DefaultValues.touchRadius, TouchSurfaceView.this.touchPaint);

								surfaceHolder.unlockCanvasAndPost(c);
							}
						}
					}, 100);
				}

			}
			
			// Returning true keeps this view receiving the rest of the gesture, including the
			// ACTION_UP that clears the circle.
			return true;
		}
	}
}
