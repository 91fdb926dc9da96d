/*
 * Handles FCM token refresh callbacks by storing the current token in shared preferences under the
 * device-token key. Null or empty tokens are skipped, so a token saved earlier is never
 * overwritten by an unusable value.
 */
package com.app.gcm;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Saves the refreshed FCM token
 *
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken != null && refreshedToken.length() != 0) {
            ErrorLogger.logError("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
            // Saving reg id to shared preferences
            AppUtils.savePreference(getApplicationContext(), PreferenceKeys.deviceTokenKey, refreshedToken);
        }
    }
}
