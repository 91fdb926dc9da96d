package com.app.common;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.PrintWriter;
import java.io.StringWriter;

import cz.msebera.android.httpclient.Header;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static String TAG = "CrashHandler";

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        this.context = context;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            ErrorLogger.logError(TAG, stackTrace.toString());
            if (AppUtils.isNetworkConnected(context)) {
                sendCrashReport(AppUtils.buildCrashReportParams(context, stackTrace.toString(), AppUtils.getAppVersionName(context)));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }

    // Posts the report synchronously on a worker thread (never on the UI thread) and waits at most the timeout.
    private void sendCrashReport(final RequestParams params) throws InterruptedException {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SyncHttpClient client = new SyncHttpClient();
                    client.setTimeout(DefaultValues.timeoutMillis);
                    client.post(ApiUrls.getCrashReportUrl(), params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            ErrorLogger.logError(TAG, "Crash report sent: " + statusCode);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            ErrorLogger.logError(TAG, "Crash report failed: " + statusCode);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "CrashReport");
        worker.start();
        worker.join(DefaultValues.timeoutMillis);
    }
}
