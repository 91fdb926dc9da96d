package com.app.paintlockview;

import android.content.Context;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.view.MotionEvent;
import android.view.View;

import com.app.managespaceactivity.ManageSpaceActivity;
import com.app.receiver.AppLockService;
import com.app.views.BaseLockView;
import com.ixnotix.applock.CreatePaintLockActivity;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class PaintLockView extends BaseLockView {

    // Declare Variables
    private GestureOverlayView gestureOverlayView;
    private GestureLibrary gestureLibrary;

    public PaintLockView(AppLockService service, String packageName, Context context, boolean fromDashboardActivity, ManageSpaceActivity manageSpaceActivity) {
        super(service, packageName, context, fromDashboardActivity, manageSpaceActivity);

        //the fields above are set by now, so the layout can be inflated
        initView(context);
    }

    @Override protected int getLayoutId(boolean serviceLayout) {
        return serviceLayout ? R.layout.paint_lock_view : R.layout.locktype_paint_lock_view;
    }

    @Override protected int getMessageViewId() {
        return R.id.txt_paint_msg;
    }

    @Override protected int getEnterMessageId() {
        return R.string.enter_current_drawing_to_verify;
    }

    @Override protected int getForgotTextId() {
        return R.string.forgot_paint;
    }

    @Override protected void hideLock() {
        AppLockService.hidePaintLock();
    }

    @Override protected void initInput(View view) {
        //the drawing is entered on the gesture overlay
        gestureOverlayView = (GestureOverlayView) view.findViewById(R.id.gestureOverlayView);
        gestureOverlayView.addOnGestureListener(gestureListener);
        gestureLibrary = CreatePaintLockActivity.loadGestureLibrary(appContext);
    }

    @Override public void refresh(AppLockService lockService, String packageName, Context applicationContext, boolean fromDashboard, ManageSpaceActivity manageSpaceActivity) {
        super.refresh(lockService, packageName, applicationContext, fromDashboard, manageSpaceActivity);
        //read the library again, the drawing may have been changed since the lock was last shown
        gestureLibrary = CreatePaintLockActivity.loadGestureLibrary(appContext);
    }

    @Override protected void setInputEnabled(boolean enabled) {
        if (gestureOverlayView != null) {
            gestureOverlayView.setEnabled(enabled);
        }
    }

    @Override protected void clearInput() {
        //remove the drawing from the overlay
        if (gestureOverlayView != null) {
            gestureOverlayView.cancelClearAnimation();
            gestureOverlayView.clear(false);
        }
    }

    private GestureOverlayView.OnGestureListener gestureListener = new GestureOverlayView.OnGestureListener() {
        @Override public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
            messageText.setText(appContext.getString(R.string.enter_current_drawing_to_verify));
        }

        @Override public void onGesture(GestureOverlayView overlay, MotionEvent event) {
        }

        @Override public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
            onDrawingEntered(overlay);
        }

        @Override public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
        }
    };

    /**
     * Checks the finished drawing against the saved one ("admin_gesture" in the gesture library file).
     */
    private void onDrawingEntered(GestureOverlayView overlay) {

        boolean matched = false;
        if (gestureLibrary != null && overlay.getGesture() != null) {
            ArrayList<Prediction> predictions = gestureLibrary.recognize(overlay.getGesture());
            if (predictions.size() > 0 && predictions.get(0).score > 1.9 && "admin_gesture".equals(predictions.get(0).name)) {
                matched = true;
            }
        }

        if (matched) {

            clearInput();
            onUnlockSuccess();

        } else {

            showWrongInput(R.string.drawing_not_match_try_again);
            clearInput();

            recordWrongAttempt();
        }
    }
}
