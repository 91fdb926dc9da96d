package com.ixnotix.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.app.common.FingerprintCallback;
import com.app.common.FingerprintKeyManager;

/**
 * Hands the static callback to FingerprintKeyManager and closes at once.
 */
public class FingerPrintLockActivity extends Activity {
    public static FingerprintCallback callback;

    /**
     * The callback is kept statically for onCreate to read, and each launch replaces it. NEW_TASK
     * lets a non-activity context start this.
     */
    public static void launch(Context context, FingerprintCallback callbackParam) {
        context.startActivity(new Intent(context, FingerPrintLockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        callback = callbackParam;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new FingerprintKeyManager(this, callback);
        finish();
    }
}
