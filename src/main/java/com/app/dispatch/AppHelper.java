package com.app.dispatch;

import android.content.Context;

import com.app.common.ErrorLogger;
import com.ixnotix.applock.MyApplication;

public class AppHelper {

    public static void track(Context context, String screenName){
        try {
            ((MyApplication) context.getApplicationContext()).trackScreen(screenName);
        } catch (Exception e) {
            ErrorLogger.printException(e);
        }
    }

    public static void trackWithParams(Context context, String eventCategory, String eventAction, String eventLabel){
        try {
            ((MyApplication) context.getApplicationContext()).trackEvent(eventCategory, eventAction, eventLabel);
        } catch (Exception e) {
            ErrorLogger.printException(e);
        }
    }

    public static void trackOnce(Context context, String screenName){
        try {
            ((MyApplication) context.getApplicationContext()).trackScreenOnce(screenName);
        } catch (Exception e) {
            ErrorLogger.printException(e);
        }
    }
}
