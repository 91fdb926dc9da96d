package com.app.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

public class FingerprintKeyManager {

    public static String TAG = "FingerprintKeyManager";

    // The running authentication; a new one cancels it.
    private static FingerprintKeyManager current;

    private final Context context;
    private final FingerprintCallback callback;
    private CancellationSignal cancellationSignal;

    public FingerprintKeyManager(Context context, FingerprintCallback callback) {
        // The application context outlives the (finishing) activity that starts the scan.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
        synchronized (FingerprintKeyManager.class) {
            if (current != null) {
                current.cancel();
            }
            current = this;
        }
        startListening();
    }

    private void startListening() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notifyUnavailable();
            return;
        }
        try {
            if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                notifyUnavailable();
                return;
            }
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()
                    || !fingerprintManager.hasEnrolledFingerprints()) {
                notifyUnavailable();
                return;
            }
            cancellationSignal = new CancellationSignal();
            fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    ErrorLogger.logError(TAG, "onAuthenticationError " + errorCode + " " + errString);
                    if (callback != null) {
                        callback.onError(errorCode, errString);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    ErrorLogger.logError(TAG, "onAuthenticationFailed");
                    if (callback != null) {
                        callback.onNotRecognised();
                    }
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    ErrorLogger.logError(TAG, "onAuthenticationSucceeded");
                    if (callback != null) {
                        callback.onRecognised();
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            e.printStackTrace();
            notifyUnavailable();
        }
    }

    private void notifyUnavailable() {
        ErrorLogger.logError(TAG, "Fingerprint unavailable");
        if (callback != null) {
            callback.onUnavailable();
        }
    }

    private void cancel() {
        try {
            if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancellationSignal = null;
    }
}
