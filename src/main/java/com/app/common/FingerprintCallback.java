package com.app.common;

/**
 * Fingerprint result callback (one shape for every lock view, FingerPrintLockActivity and FingerprintKeyManager).
 * onNotRecognised() = fingerprint not recognised, onError(code, msg) = error (7 = lock-out),
 * onRecognised() = fingerprint recognised, onUnavailable() = fingerprint unavailable (hide the fingerprint view).
 */
public interface FingerprintCallback {

    void onNotRecognised();

    void onError(int code, CharSequence msg);

    void onRecognised();

    void onUnavailable();
}
