/*
 * Static helpers that forward crash-report, event and screen-view tracking calls to the
 * application object, logging any exception instead of throwing it.
 */
package com.app.dispatch;

import android.content.Context;

import com.app.common.ErrorLogger;
import com.ixnotix.applock.MyApplication;

public class AppHelper {

    /**
     * Each method casts the application context to MyApplication; any other application class
     * throws ClassCastException, which is logged and swallowed.
     */
    public static void track(Context context, String category){
        try {
            ((MyApplication) context.getApplicationContext()).sendCrashReport(category);
        } catch (Exception e) {
            ErrorLogger.printException(e);
        }
    }

    public static void trackWithParams(Context context, String eventCategory, String eventAction, String eventLabel){
        try {
            ((MyApplication) context.getApplicationContext()).sendEvent(eventCategory, eventAction, eventLabel);
        } catch (Exception e) {
            ErrorLogger.printException(e);
        }
    }

    public static void trackOnce(Context context, String screenName){
        try {
            ((MyApplication) context.getApplicationContext()).sendScreenView(screenName);
        } catch (Exception e) {
            ErrorLogger.printException(e);
        }
    }
}
