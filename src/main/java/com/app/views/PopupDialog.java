/*
 * Shows one of two caller-supplied layouts in a popup placed next to an anchor view. The
 * constructor caches the screen size and sets up a wrap-content, focusable popup that closes on
 * outside touches. Show picks the top layout when the anchor sits in the upper half of the screen
 * and the bottom layout otherwise, then measures that layout and places it using the two offset
 * helpers. One PopupWindow is reused, so each show replaces the previous content and position.
 */
package com.app.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.app.common.ErrorLogger;

public class PopupDialog {

    private PopupWindow popupWindow;
    private Context context;
    private WindowManager windowManager;
    private RelativeLayout topLayout, bottomLayout;
    private int screenWidth;
    private int screenHeight;

    public PopupDialog(final Context context, final int windowAnimations, final RelativeLayout layout_top, final RelativeLayout layout_bottom) {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.context = context;
        topLayout = layout_top;
        bottomLayout = layout_bottom;

        readScreenSize();
        configurePopup(windowAnimations);

    }

    /**
     * When showOnTop is true the popup's top is placed at the anchor's top; otherwise the popup's
     * bottom lines up with the anchor's bottom, e.g. anchor bottom 1300 and rootHeight 400 give y
     * 900.
     */
    private int computeVerticalOffset(final Rect view_rect, final int rootHeight, final boolean showOnTop) {
        int offset;
        if (showOnTop)
            offset = view_rect.top;
        else
            offset = view_rect.bottom - rootHeight;
        return offset;
    }

    private int computeHorizontalOffset(final View view, final Rect view_rect, final int rootWidth, final int screenWidth) {
        int offset;
        // popup would run past the right edge: align its right edge with the view's
        if (view_rect.left + rootWidth > screenWidth) {
            // With screenWidth 1080, anchor left 900, anchor width 100 and rootWidth 300, the
            // offset is 900 - 200 = 700, so the popup's right edge meets the anchor's at 1000; a
            // negative result is clamped to the screen's left edge.
            offset = view_rect.left - (rootWidth - view.getWidth());
            if (offset < 0)
                offset = 0;
        } else if (view.getWidth() > rootWidth)
            offset = view_rect.centerX() - rootWidth / 2;
        else
            offset = view_rect.left;

        return offset;
    }

    private void configurePopup(final int windowAnimations) {
        this.popupWindow = new PopupWindow(context);
        this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setTouchable(true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.popupWindow.setAnimationStyle(windowAnimations);
        // Only ACTION_OUTSIDE is consumed, and it closes the popup; every other event returns
        // false so it is handled normally.
        this.popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    private void readScreenSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final Display display = this.windowManager.getDefaultDisplay();
            final Point point = new Point();
            display.getSize(point);
            this.screenWidth = point.x;
            this.screenHeight = point.y;
        } else {
            this.screenWidth = this.windowManager.getDefaultDisplay().getWidth();
            this.screenHeight = this.windowManager.getDefaultDisplay().getHeight();
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void show(final View anchorView) {
        try {
            final int[] offsets = new int[2];
            final int xOff, yOff;
            anchorView.getLocationOnScreen(offsets);

            final Rect anchorRect = new Rect(offsets[0], offsets[1], offsets[0] + anchorView.getWidth(), offsets[1] + anchorView.getHeight());

            final boolean showOnTop;
            final RelativeLayout rootView;
            // determine if we are going to show on the top or on bottom
            ErrorLogger.logError("location[Y_INDEX]", "location[Y_INDEX]" + offsets[1] + " screenHeight / 2 " + (screenHeight / 2));
            // Only an anchor strictly below the midline selects the bottom layout, so an anchor
            // exactly at screenHeight / 2 still uses the top layout.
            if (offsets[1] > screenHeight / 2) {
                // above anchor
                rootView = bottomLayout;
                showOnTop = false;
            } else {
                // under anchor
                rootView = topLayout;
                showOnTop = true;
            }

            // Gives a detached layout wrap-content params before it is measured and set as the
            // popup content.
            if (rootView.getLayoutParams() == null) {
                rootView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // MeasureSpec.UNSPECIFIED is passed as the whole spec, which means size 0 and no
            // constraint, so the layout reports its natural size.
            rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            final int rootHeight = rootView.getMeasuredHeight();

            final int rootWidth = rootView.getMeasuredWidth();

            xOff = computeHorizontalOffset(anchorView, anchorRect, rootWidth, screenWidth);
            yOff = computeVerticalOffset(anchorRect, rootHeight, showOnTop);

            this.popupWindow.setContentView(rootView);

            // PopupWindow ignores showAtLocation while it is already showing, so the popup is
            // dismissed first to let repeated calls show it again at the new position.
            popupWindow.dismiss();
            if (!showOnTop)
                popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xOff, yOff);
            else
                popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xOff, yOff);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
}
