/*
 * Full-screen overlay that, 100 ms after construction, inflates one of two layouts into itself and
 * adds itself to the window manager as a portrait system-alert window. The layout comes from the
 * mode passed to the constructor, or from the saved foolSnooperScreenKey preference when mode is
 * the default "-1". On a Back release, or on a close-system-dialogs broadcast that carries a
 * reason, closeOverlay unregisters the receiver that init registered, removes the window and sends
 * a "closeactivity" broadcast.
 */
package com.app.intrudersphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.ixnotix.applock.R;

public class FoolView extends FrameLayout {
    /**
     * Static, so it is shared by all instances. Each init replaces it with a handler bound to that
     * instance's context and mode.
     */
    private static Handler handler;
    private Context context;
    private static WindowManager windowManager;
    private View overlayView;
    private SystemDialogReceiver closeReceiver;
    /**
     * "-1" means read the choice from preferences, "1" forces the break layout and "2" the
     * transparent layout. Any other value, including null, inflates nothing and adds no window.
     */
    private String mode = "-1";

    public FoolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public FoolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public FoolView(Context context,String mode) {
        super(context);
        this.context = context;
        this.mode = mode;
        init();
    }

    private void init() {
        closeReceiver = new SystemDialogReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(closeReceiver, iFilter);
        // Bound to the main looper, so inflation and addView run on the UI thread whichever thread
        // constructed the view.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    if (windowManager == null)
                        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                    // MATCH_PARENT in both directions at offset 0,0 with FLAG_LAYOUT_IN_SCREEN
                    // covers the whole display, and TRANSLUCENT keeps transparent parts of the
                    // layout see-through. FLAG_NOT_FOCUSABLE is not set, so the window can take
                    // focus and key events reach dispatchKeyEvent.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
                    lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                    if(mode!=null && mode.equals("-1")) {
                        if (AppUtils.getStringPref(context, PreferenceKeys.foolSnooperScreenKey,"0").equals("1")) {
                            // Inflating with attachToRoot true adds the layout to this FoolView
                            // and returns the FoolView itself. So overlayView is this view, and it
                            // is what gets added to and later removed from the window.
                            overlayView = LayoutInflater.from(context).inflate(R.layout.fool_screen_break, FoolView.this, true);
                        } else if (AppUtils.getStringPref(context, PreferenceKeys.foolSnooperScreenKey,"0").equals("2")) {
                            overlayView = LayoutInflater.from(context).inflate(R.layout.fool_screen_transparent, FoolView.this, true);
                        }
                    } else if(mode!=null && mode.equals("1")) {
                        overlayView = LayoutInflater.from(context).inflate(R.layout.fool_screen_break, FoolView.this, true);
                    } else if(mode!=null && mode.equals("2")) {
                        overlayView = LayoutInflater.from(context).inflate(R.layout.fool_screen_transparent, FoolView.this, true);
                    }
                    if (overlayView != null && windowManager != null) {
                        windowManager.addView(overlayView, lp);
                    }

                }
            }


        };

        Message msg = new Message();
        msg.what = 1;
        handler.removeCallbacksAndMessages(null);
        handler.sendMessageDelayed(msg, 100);

    }
    private void closeOverlay() {
        // The same overlayView instance that was added is the one removed. The broadcast is sent
        // with AppConfig.PERMISSION_APP_BROADCAST, so only receivers holding that permission get
        // it.
        if (context != null && closeReceiver != null) {
            context.unregisterReceiver(closeReceiver);
        }
        if (overlayView != null && windowManager != null) {
            windowManager.removeView(overlayView);
        }
        if (context != null) {
            context.sendBroadcast(new Intent("closeactivity"), AppConfig.PERMISSION_APP_BROADCAST);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ErrorLogger.logError("getKeyCode","getKeyCode " + event.getKeyCode());
        ErrorLogger.logError("getAction","getAction " + event.getAction());

        boolean handled = true;
        // The Back key's down event still goes through normal dispatch; only its up event closes
        // the overlay and is reported as handled.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            closeOverlay();
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }
    private class SystemDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a close-system-dialogs broadcast with a non-null "reason" extra closes the
            // overlay; one without a reason leaves it showing.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) &&
                    intent.hasExtra("reason") && (intent.getStringExtra("reason") != null)) {
                closeOverlay();
            }
        }
    }
}
