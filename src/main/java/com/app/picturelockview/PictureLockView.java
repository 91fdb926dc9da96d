package com.app.picturelockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.PreferenceKeys;
import com.app.managespaceactivity.ManageSpaceActivity;
import com.app.model.Bounds;
import com.app.receiver.AppLockService;
import com.app.views.BaseLockView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixnotix.applock.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PictureLockView extends BaseLockView {

    // Declare Variables
    private TouchView touchView;
    private final Paint touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //touch points of the current try
    private final ArrayList<PointF> enteredPoints = new ArrayList<PointF>();
    private final ArrayList<PointF> shownPoints = new ArrayList<PointF>();

    public PictureLockView(AppLockService service, String packageName, Context context, boolean fromDashboardActivity, ManageSpaceActivity manageSpaceActivity) {
        super(service, packageName, context, fromDashboardActivity, manageSpaceActivity);

        //the fields above are set by now, so the layout can be inflated
        initView(context);
    }

    @Override protected int getLayoutId(boolean serviceLayout) {
        return serviceLayout ? R.layout.picture_lock_view : R.layout.locktype_picture_lock_view;
    }

    @Override protected int getMessageViewId() {
        return R.id.txt_picture_msg;
    }

    @Override protected int getEnterMessageId() {
        return R.string.enter_current_touch_to_verify;
    }

    @Override protected int getForgotTextId() {
        return R.string.forgot_picture;
    }

    @Override protected void hideLock() {
        AppLockService.hidePictureLock();
    }

    @Override protected void initInput(View view) {

        //the touch points are painted in the theme colour
        touchPaint.setColor(AppUtils.getColorFromApp(appContext, "touch_color"));
        touchPaint.setStyle(Paint.Style.FILL);

        //add the view that takes the touches
        touchView = new TouchView(appContext);
        mainFrame.addView(touchView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override protected void setInputEnabled(boolean enabled) {
        if (touchView != null) {
            touchView.setEnabled(enabled);
        }
    }

    @Override protected void clearInput() {
        //forget the touches of this try and remove the circles
        enteredPoints.clear();
        shownPoints.clear();
        if (touchView != null) {
            touchView.removeCallbacks(clearCirclesRunnable);
            touchView.invalidate();
        }
    }

    private final Runnable clearCirclesRunnable = new Runnable() {
        @Override public void run() {
            shownPoints.clear();
            touchView.invalidate();
        }
    };

    /**
     * One tap of the picture lock; after the set number of taps the try is checked against the saved points.
     */
    private void onTouchPoint(float x, float y) {

        int touchNumber = 3;
        try {
            touchNumber = Integer.parseInt(AppUtils.getStringPref(appContext, PreferenceKeys.touchNumberKey, "3"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (enteredPoints.isEmpty()) {
            messageText.setText(appContext.getString(R.string.enter_current_touch_to_verify));
        }

        enteredPoints.add(new PointF(x, y));

        //show the touch point if allowed
        if (AppUtils.getBooleanPref(appContext, PreferenceKeys.touchPointVisibleKey, true)) {
            touchView.removeCallbacks(clearCirclesRunnable);
            shownPoints.add(new PointF(x, y));
            touchView.invalidate();
        }

        if (enteredPoints.size() >= touchNumber) {

            boolean matched = matchesSavedPoints(touchNumber);
            enteredPoints.clear();

            if (matched) {

                onUnlockSuccess();

            } else {

                showWrongInput(R.string.wrong_current_touch);

                recordWrongAttempt();
            }
        }
    }

    private boolean matchesSavedPoints(int touchNumber) {

        ArrayList<Bounds> savedPoints = null;
        String savedJson = AppUtils.getStringPref(appContext, PreferenceKeys.touchPointStringKey, "");
        if (savedJson != null && savedJson.length() > 0) {
            try {
                Type collectionType = new TypeToken<ArrayList<Bounds>>() {
                }.getType();
                savedPoints = new Gson().fromJson(savedJson, collectionType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //nothing (or too little) saved: every try is wrong
        if (savedPoints == null || savedPoints.size() < touchNumber) {
            return false;
        }

        for (int i = 0; i < touchNumber; i++) {
            Bounds bounds = savedPoints.get(i);
            PointF point = enteredPoints.get(i);
            //saved box: left = x-100, top = x+100, right = y-100, bottom = y+100
            if (!(point.x >= bounds.left && point.x <= bounds.top && point.y >= bounds.right && point.y <= bounds.bottom)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plain view over the background that takes the taps and draws a circle at each of them.
     */
    private class TouchView extends View {

        TouchView(Context context) {
            super(context);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (PointF point : shownPoints) {
                canvas.drawCircle(point.x, point.y, DefaultValues.touchRadius, touchPaint);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {

            if (!isEnabled()) {
                return false;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    onTouchPoint(event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    //remove the circles a moment after the finger is lifted
                    removeCallbacks(clearCirclesRunnable);
                    postDelayed(clearCirclesRunnable, 100);
                    return true;
                default:
                    return true;
            }
        }
    }
}
