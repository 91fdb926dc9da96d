/*
 * Runs a two-phase setup for a picture lock: the user taps a set number of points over a
 * background image, then taps them again in the same order to confirm. initViews reads the point
 * count and picks the background from intent extras, a custom image or an installed theme. It then
 * lays a transparent TouchPointView over the image, and that view draws each tap as a circle. The
 * view's touch handler, recordPoint and verifyPoints share the counters and lists held as activity
 * fields. A confirmed pattern is saved as JSON in preferences, and openNextScreen picks the next
 * screen from the launching intent's extras.
 */
package com.ixnotix.applock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppConfig;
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

public class CreatePictureLockActivity extends BaseActivity {
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private TextView txt_msg;
    private FrameLayout lnrmain;
    /**
     * Position of the last ACTION_DOWN in view pixels; every draw and every matching check reads
     * it.
     */
    private int touchX, touchY;
    /**
     * The 200-pixel box around the last tap: pointLeft and pointRight hold the x bounds, pointTop
     * and pointBottom the y bounds.
     */
    private float pointLeft, pointRight, pointTop, pointBottom;
    private ImageView imgview;
    /**
     * Stays empty unless a saved theme is set and installed; later branches test its length to
     * choose between the theme and the app's own resources.
     */
    private String SelectedThemePackageName = "";

    private void setMessage(String text)
    {
        txt_msg.setText(text);
    }

    private void initViews() {
        // A "change" extra must be a numeric string, since Integer.parseInt throws
        // NumberFormatException otherwise; without it the count comes from preferences, defaulting
        // to "3".
        if(getIntent().hasExtra("change")){
            touchPointCount=Integer.parseInt(getIntent().getStringExtra("change"));
        }else {
            touchPointCount=Integer.parseInt(AppUtils.getStringPref(getActivity(), PreferenceKeys.touchNumberKey,"3"));
        }
        imgview = (ImageView) findViewById(R.id.imgview);
        ErrorLogger.logError("Set_Touch_Point", "Set_Touch_Point "+touchPointCount);
        AppHelper.trackOnce(getActivity(), getString(R.string.Set_Picture));
        txt_msg = (TextView) findViewById(R.id.txt_picture_msg);
        setMessage(getString(R.string.set_touch_points).replace("@replace", touchPointCount + ""));
        lnrmain = (FrameLayout) findViewById(R.id.lnrmain);

        // The saved theme is used only when it is set and its package is still installed, so later
        // lookups into that package have something to read.
        if (!AppUtils.isSavedThemeEmpty(getActivity()) && AppUtils.isPackageInstalled(getActivity(), AppUtils.getSavedThemePackage(getActivity()))) {
            SelectedThemePackageName = AppUtils.getSavedThemePackage(getActivity());
        }
        // Background order: an image file named by the "background" extra, then the theme's
        // "pattern_bg" when switching theme, then a custom background falling back to the theme
        // image; if none applies, imgview keeps whatever the layout gives it.
        if (getIntent().hasExtra("background")) {
            BitmapDrawable bg = AppUtils.loadBitmapDrawable(getActivity(), getIntent().getStringExtra("background"));
            if (bg != null) {
                Bitmap bitmap = bg.getBitmap();
                if (bitmap != null) {
                    imgview.setImageBitmap(AppUtils.centerCropBitmap(bitmap));
                }
            }
        }else if(getIntent().hasExtra("NewThemeChangepkg")){
            if (SelectedThemePackageName.length() > 0) {
                SelectedThemePackageName = AppUtils.getSavedThemePackage(getActivity());
                ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName "+SelectedThemePackageName);
                if (lnrmain != null) {
                    BitmapDrawable bg = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(), SelectedThemePackageName, "pattern_bg");
                    if (bg != null) {
                        imgview.setImageBitmap(AppUtils.centerCropBitmap(bg.getBitmap()));
                    }
                } else {
                    ErrorLogger.logError("imgview","imgview null");
                }
            }else{
                ErrorLogger.logError("Default Theme", "Default Theme");
            }
        } else {

            BitmapDrawable bgg = AppUtils.getCustomBackgroundDrawable(getActivity());
            if (bgg == null) {
                if (SelectedThemePackageName.length() > 0) {
                    SelectedThemePackageName = AppUtils.getSavedThemePackage(getActivity());
                    ErrorLogger.logError("SelectedThemePackageName", "SelectedThemePackageName "+SelectedThemePackageName);
                    if (lnrmain != null) {
                        BitmapDrawable bg = (BitmapDrawable) AppUtils.getDrawableFromPackage(getActivity(), SelectedThemePackageName, "pattern_bg");
                        if (bg != null) {
                            imgview.setImageBitmap(AppUtils.centerCropBitmap(bg.getBitmap()));
                        }
                    } else {
                        ErrorLogger.logError("imgview","imgview null");
                    }
                }else{
                    ErrorLogger.logError("Default Theme", "Default Theme");
                }

            } else {

                Bitmap bitmap = bgg.getBitmap();
                if (bitmap != null) {
                    imgview.setImageBitmap(AppUtils.centerCropBitmap(bitmap));
                }
            }

        }
        // The colour must be set before the view is built, because TouchPointView keeps this same
        // Paint object and draws with it.
        if (SelectedThemePackageName.length() > 0) {
            paint.setColor(AppUtils.getColorFromApp(getActivity(), SelectedThemePackageName, "touch_color"));
        } else {
            paint.setColor(AppUtils.getColorFromApp(getActivity(), getPackageName(), "touch_color"));
        }

        paint.setStyle(Paint.Style.FILL);

        surfaceView = new TouchPointView(getActivity(), paint);


        // A transparent surface on top means only the drawn circles show over the background
        // image.
        surfaceView.setZOrderOnTop(true);
        // Set SurfaceView into transparent
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        lnrmain.addView(surfaceView);
    }

    private void openNextScreen() {
        // Waits 500 ms, then takes the first matching exit in this order: "apply", "background",
        // "NewThemeChangepkg", then the saved email check.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getIntent().hasExtra("apply")) {
                    sendBroadcast(new Intent("updatePictureApplied"), AppConfig.PERMISSION_APP_BROADCAST);
                    finish();
                } else if (getIntent().hasExtra("background")) {
                    Intent sendBackIntent = new Intent();
                    // Hands the same background file path back to the caller as the result.
                    sendBackIntent.putExtra("file", "" + getIntent().getStringExtra("background"));
                    setResult(RESULT_OK, sendBackIntent);
                    finish();
                }else if(getIntent().hasExtra("NewThemeChangepkg")){
                    getActivity().sendBroadcast(new Intent("UpdateChangeThemeForPicture").putExtra("NewThemeChangepkg",getIntent().getStringExtra("NewThemeChangepkg")).putExtra("change",true), AppConfig.PERMISSION_APP_BROADCAST);
                    finish();
                }
                else if (AppUtils.getStringPref(getApplicationContext(), PreferenceKeys.emailKey, "").length() > 0) {
                    Intent mainintent = new Intent(getActivity(), DashboardActivity.class);

                    startActivity(mainintent);
                    finish();
                    // Passing 0 and 0 after finish turns off the transition animation.
                    overridePendingTransition(0, 0);
                } else {

                    Intent mainintent = new Intent(getActivity(), CreateSecurityEmailActivity.class);

                    startActivity(mainintent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        }, 500);
    }

    /**
     * Shared between the activity and TouchPointView; initViews sets its colour.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    class TouchPointView extends SurfaceView {
        /**
         * The constructor replaces this initial Paint with the one passed in.
         */
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public TouchPointView(Context context, Paint paint) {
            super(context);

            this.paint = paint;
        }

        /**
         * Clears the surface, draws a circle at the tap, and stores the tap's box in both
         * touchPoints and confirmedPoints; it does nothing if the surface is not yet valid.
         */
        private void recordPoint() {
            ErrorLogger.logError("Count_Touch_Point", "Count_Touch_Point "+drawnCount);
            if (drawnCount <= touchPointCount) {
                if (surfaceHolder.getSurface().isValid()) {
                    // ADD is set on every draw because the ACTION_UP handler leaves the shared
                    // paint in CLEAR mode.
                    paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.ADD));
                    Canvas canvas = surfaceHolder.lockCanvas();
                    canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);

                    canvas.drawCircle(touchX, touchY, DefaultValues.touchRadius, paint);

                    surfaceHolder.unlockCanvasAndPost(canvas);

                    drawnCount++;
                    // x bounds go into left and top, y bounds into right and bottom, and the hit
                    // tests read them the same way; a tap at (300, 500) stores left 200, top 400,
                    // right 400, bottom 600.
                    Bounds bounds = new Bounds();
                    bounds.left = pointLeft;
                    bounds.top = pointRight;
                    bounds.right = pointTop;
                    bounds.bottom = pointBottom;

                    touchPoints.add(bounds);//save
                    confirmedPoints.add(bounds);

                    // When the pass is full, touchPoints and drawnCount are reset and confirmation
                    // starts; confirmedPoints keeps the points. With a count of 3, the third tap
                    // triggers this.
                    if (touchPoints.size() >= touchPointCount) {
                        drawnCount = 0;

                        touchPoints.clear();
                        setMessage(getString(R.string.please_confirm_touch_points));
                        isRecording = false;
                    }
                }
            }
        }

        /**
         * Called after each confirmation tap, once pointsMatched has been updated. It draws the
         * tap and advances confirmCount; once that passes touchPointCount it calls itself once
         * more to reach the result branch. With a count of 3, the third tap moves confirmCount
         * from 3 to 4, and the nested call then saves the pattern or resets.
         */
        private void verifyPoints() {
            if (confirmCount <= touchPointCount) {
                if (surfaceHolder.getSurface().isValid()) {
                    paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.ADD));
                    Canvas canvas = surfaceHolder.lockCanvas();
                    canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);

                    canvas.drawCircle(touchX, touchY, DefaultValues.touchRadius, paint);

                    surfaceHolder.unlockCanvasAndPost(canvas);

                    confirmCount++;
                    if (confirmCount > touchPointCount) {
                        verifyPoints();
                    }
                }
            } else {

                // Only the final flag counts: a miss at any tap sets it to false, and later hits
                // never set it back to true.
                if (pointsMatched) {
                    isDone = true;
                    setMessage(getString(R.string.touch_points_success));

                    Gson gson = new GsonBuilder().create();

                    Type listType = new TypeToken<ArrayList<Bounds>>() {
                    }.getType();

                    // Serialises every confirmed box as a JSON array of Bounds, stored under
                    // touchPointStringKey.
                    String previouspoint = gson.toJson(confirmedPoints, listType);

                    ErrorLogger.logError("previouspointClasses", "previouspointClasses size "+confirmedPoints.size());

                    AppUtils.savePreference(getActivity(), PreferenceKeys.touchPointStringKey, previouspoint);
                    // When started through "change", broadcasts the new point count as "point".
                    if(getIntent().hasExtra("change")){
                        getActivity().sendBroadcast(new Intent("UpdateTouchPointText").putExtra("point",getIntent().getStringExtra("change")), AppConfig.PERMISSION_APP_BROADCAST);
                    }
                    openNextScreen();
                } else {
                    // A mismatch sends the user back to recording with an empty confirmedPoints;
                    // touchPoints and drawnCount were already reset when the recording pass ended.
                    confirmCount = 1;
                    pointsMatched = false;
                    isRecording = true;
                    confirmedPoints.clear();
                    setMessage(getString(R.string.points_not_match));
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // After success every touch is consumed, so the saved pattern stays fixed while
            // openNextScreen's delay runs.
            if (isDone) return true;
            ErrorLogger.logError("onTouchEvent", "onTouchEvent "+event.getAction());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only the first pointer's position is used.
                touchX = (int) event.getX(0);
                touchY = (int) event.getY(0);
                // Accept area of 100 px around the touch in each direction
                pointLeft = touchX - 100;
                pointRight = touchX + 100;
                pointTop = touchY - 100;
                pointBottom = touchY + 100;

                // recordPoint runs only while touchPoints holds zero to four entries; with five or
                // more the switch does nothing, so one pass records at most five points.
                if (isRecording) {
                    if (touchPoints.size() == 0) {
                        recordPoint();
                    } else {
                        switch (touchPoints.size()) {
                            case 1:
                                recordPoint();
                                break;
                            case 2:
                                recordPoint();
                                break;
                            case 3:
                                recordPoint();
                                break;
                            case 4:
                                recordPoint();
                                break;

                            default:
                                break;
                        }
                    }
                } else {
                    // confirmCount is the 1-based index of the confirmed point this tap is checked
                    // against; cases cover up to the fifth point, and larger values are ignored.
                    switch (confirmCount) {
                        case 1:

                            // Hit test: x must lie within left..top and y within right..bottom,
                            // matching how recordPoint fills Bounds. The first tap sets
                            // pointsMatched outright, so each confirmation round starts fresh.
                            if (touchX >= confirmedPoints.get(0).left && touchX <= confirmedPoints.get(0).top &&
                                    touchY >= confirmedPoints.get(0).right && touchY <= confirmedPoints.get(0).bottom) {
                                pointsMatched = true;
                                verifyPoints();
                            } else {
                                pointsMatched = false;
                                verifyPoints();
                            }

                            break;
                        case 2:
                            if (touchX >= confirmedPoints.get(1).left && touchX <= confirmedPoints.get(1).top &&
                                    touchY >= confirmedPoints.get(1).right && touchY <= confirmedPoints.get(1).bottom) {
                                if (pointsMatched) {
                                    pointsMatched = true;
                                }
                                verifyPoints();
                            } else {
                                pointsMatched = false;
                                verifyPoints();
                            }
                            break;
                        case 3:
                            if (touchX >= confirmedPoints.get(2).left && touchX <= confirmedPoints.get(2).top &&
                                    touchY >= confirmedPoints.get(2).right && touchY <= confirmedPoints.get(2).bottom) {
                                if (pointsMatched) {
                                    pointsMatched = true;
                                }
                                verifyPoints();
                            } else {
                                pointsMatched = false;
                                verifyPoints();
                            }
                            break;
                        case 4:
                            if (touchX >= confirmedPoints.get(3).left && touchX <= confirmedPoints.get(3).top &&
                                    touchY >= confirmedPoints.get(3).right && touchY <= confirmedPoints.get(3).bottom) {
                                // Here verifyPoints runs before the match branch, while
                                // pointsMatched still holds the result of the earlier taps.
                                verifyPoints();
                                if (pointsMatched) {
                                    pointsMatched = true;
                                }
                            } else {
                                pointsMatched = false;
                                verifyPoints();
                            }
                            break;
                        case 5:
                            if (touchX >= confirmedPoints.get(4).left && touchX <= confirmedPoints.get(4).top &&
                                    touchY >= confirmedPoints.get(4).right && touchY <= confirmedPoints.get(4).bottom) {
                                verifyPoints();
                                if (pointsMatched) {
                                    pointsMatched = true;
                                }
                            } else {
                                pointsMatched = false;
                                verifyPoints();
                            }
                            break;
                        case 6:
                            // A sixth tap is not hit-tested; it only advances through
                            // verifyPoints.
                            verifyPoints();
                            break;

                        default:
                            break;
                    }


                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // 100 ms after the finger lifts, the surface is wiped so the circle disappears;
                // this leaves the shared paint in CLEAR mode.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (surfaceHolder.getSurface().isValid()) {
                            paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
                            Canvas canvas = surfaceHolder.lockCanvas();
                            canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);

                            canvas.drawCircle(touchX, touchY, DefaultValues.touchRadius, paint);
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }, 100);
            }
            return true;
        }
    }

    /**
     * Set once the confirmed pattern is saved; from then on onTouchEvent ignores input.
     */
    private boolean isDone = false;

    @Override
    public void onBackPressed() {
        // The parent call runs first; then, during a theme switch, the old theme package is
        // broadcast with change set to false.
        super.onBackPressed();
        if(getIntent().hasExtra("NewThemeChangepkg")){
            getActivity().sendBroadcast(new Intent("UpdateChangeThemeForPicture").putExtra("OldThemeChangepkg",getIntent().getStringExtra("OldThemeChangepkg")).putExtra("change",false), AppConfig.PERMISSION_APP_BROADCAST);
        }
    }
    /**
     * Replaced in initViews from the "change" extra or the saved preference.
     */
    private int touchPointCount = 3;
    /**
     * Compared against touchPointCount before each recorded point; starts at 1 and is reset to 0
     * when a pass ends.
     */
    private int drawnCount = 1;
    /**
     * 1-based index of the next confirmation tap; it goes past touchPointCount only inside
     * verifyPoints' final step.
     */
    private int confirmCount = 1;
    /**
     * Points of the current recording pass; cleared when the pass reaches touchPointCount.
     */
    private ArrayList<Bounds> touchPoints = new ArrayList<>();
    /**
     * Every recorded point in order; confirmation taps are checked against it, and it is
     * serialised on success or cleared on mismatch.
     */
    private ArrayList<Bounds> confirmedPoints = new ArrayList<>();
    /**
     * True while recording, false while confirming.
     */
    private boolean isRecording = true;
    private boolean pointsMatched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_picture_lock_activity);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // surfaceView is assigned in initViews during onCreate.
        surfaceView.destroyDrawingCache();
    }
}
