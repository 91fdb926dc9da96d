/*
 * Turns incoming FCM data messages into system notifications. onMessageReceived logs the payload
 * and passes it to showNotification, which parses the "message" data entry as JSON and uses its
 * "screen" field to choose which screen a tap opens. Messages without that entry, with an empty
 * value, or with unparseable JSON produce no notification.
 */
package com.app.gcm;

import android.content.Intent;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixnotix.applock.LockActivity;
import com.ixnotix.applock.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implement MyFirebaseMessagingService to receive push notification and display notification in system
 *
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Passed as the id for every notification and never changed here, so all pushes share one id.
     */
    public int notificationId = 5000;


    private void showNotification(RemoteMessage message) {
        if (message.getData().containsKey("message")) {
            String msg = message.getData().get("message");
            ErrorLogger.logError("MyFirebaseMsgService", "======================================");
            ErrorLogger.logError("MyFirebaseMsgService", "message " + msg);
            if (msg == null || msg.length() <= 0)
                return;
            JSONObject messageObj = null;
            try {
                // A parse failure leaves messageObj null, and the check below then returns without
                // notifying.
                messageObj = new JSONObject(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (messageObj == null) {
                return;
            }
            try {
                // getInt and getString throw JSONException when "screen", "title" or "message" is
                // missing or has the wrong type, and the catch then skips the notification. Screen
                // 1 opens LockActivity with this app's package and a "theme" extra; any other
                // value opens SplashActivity.
                if (messageObj.getInt("screen") == 1) {
                    AppUtils.showNotification(getApplicationContext(), messageObj.getString("title"), messageObj.getString("message"), new Intent(getApplicationContext(), LockActivity.class).putExtra("pkg", getPackageName()).putExtra("theme", "theme"), notificationId);
                } else {
                    AppUtils.showNotification(getApplicationContext(), messageObj.getString("title"), messageObj.getString("message"), new Intent(getApplicationContext(), SplashActivity.class), notificationId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        ErrorLogger.logError("MyFirebaseMsgService", "onMessageReceived " + message.getData().toString());
        showNotification(message);
    }
}
