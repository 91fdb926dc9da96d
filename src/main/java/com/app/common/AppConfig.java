package com.app.common;

import android.content.Context;
import android.content.Intent;

public class AppConfig {

    // UI-variant switch: true = animated keyhole splash, GIF service button, logo on About.
    public static boolean animatedUi = false;

    // App id sent to the server and path prefix of wallpaper URLs.
    public static String tokenValue = "ixapplock";

    public static String storeName = "Google Play";

    public static String storeUrl = "https://play.google.com/store/apps/details?id=com.ixnotix.applock";

    // AdMob test-device ids.
    public static String hashOne = "B3EEABB8EE11C2BE770B684D95219ECB";
    public static String hashTwo = "8F2B7A2C1D6E4F3A9B0C5D7E1F2A3B4C";
    public static String hashThree = "5E1A9C3B7D2F4E6A8B0C1D3E5F7A9B2C";

    // Folder under external storage for downloaded and gallery backgrounds.
    public static String backgroundFolder = ".Applock/Backgrounds";

    public static final String ACTION_APPLOCK_INSTALLED = "com.ixnotix.applock.APPLOCK_INSTALLED";

    // Signature permission that the app's own broadcasts are sent and received with, so no other app can send them.
    public static final String PERMISSION_APP_BROADCAST = "com.ixnotix.applock.permission.APP_BROADCAST";

    // Tells installed theme APKs that AppLock is present.
    public static void sendInstallBroadcast(Context context) {
        try {
            Intent intent = new Intent(ACTION_APPLOCK_INSTALLED);
            context.sendBroadcast(intent);
            ErrorLogger.logError("AppConfig", "sendInstallBroadcast " + ACTION_APPLOCK_INSTALLED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
