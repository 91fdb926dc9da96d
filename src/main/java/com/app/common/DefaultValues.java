package com.app.common;

public class DefaultValues {

    // "0"/"1" flags are stored as Strings.
    public static final String stringZero = "0";
    public static final String stringOne = "1";

    // "true"/"false" Strings (lockKey / adminLockKey, compared with equalsIgnoreCase).
    public static final String stringTrue = "true";
    public static final String stringFalse = "false";

    // Vibrate setting values (same key is compared with stringOne elsewhere).
    public static final String STATUS_VIBRATE_ON = "1";
    public static final String STATUS_VIBRATE_OFF = "0";

    // Default current theme version.
    public static final int defaultThemeVersion = 1;

    // HTTP timeout (ms).
    public static final int timeoutMillis = 30000;

    // Request code for the storage permission (request / app settings).
    public static final int permissionRequestCode = 1001;

    // Picture-lock touch circle radius (px).
    public static final float touchRadius = 50f;
}
