package com.app.common;

import android.content.Context;
import android.util.Log;

public class ErrorLogger {

    public static final String TAG = "AppLock";

    public static void logError(String tag, String msg) {
        Log.d(tag == null ? TAG : tag, msg == null ? "null" : msg);
    }

    public static void printException(Exception e) {
        Log.e(TAG, "" + (e == null ? null : e.getMessage()), e);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "" + (e == null ? null : e.getMessage()), e);
    }

    public static void reportException(Context context, String tag, Exception e) {
        Log.e(tag == null ? TAG : tag, "" + (e == null ? null : e.getMessage()), e);
    }
}
