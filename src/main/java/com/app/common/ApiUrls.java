/*
 * Builds service URLs by turning each stored byte array into a string, passing it through
 * decodeShifted, and joining the shifted host prefix to a shifted path suffix. Each getter logs
 * the finished URL through ErrorLogger before returning it. getUpdateDataUrl returns the host part
 * alone.
 */
package com.app.common;

public class ApiUrls {

    /**
     * These arrays are public, static and mutable, so any caller that writes into one changes
     * every URL built afterwards.
     */
    public static byte[] hostBytes = {108,120,120,116,62,51,51,123,123,123,50,103,118,118,101,119,108,105,119,50,103,115,113,51};
    public static byte[] crashReportBytes = {103,118,101,119,108,118,105,116,115,118,120,51,105,118,118,115,118,103,118,101,119,108,118,105,116,115,118,120,50,116,108,116};
    public static byte[] forgotBytes = {101,123,101,112,115,111,106,116};
    public static byte[] themeBytes = {116,101,103,111,51,69,116,116,80,115,103,111,88,108,105,113,105,75,112,115,102,105,50,120,124,120};

    public static String getCrashReportUrl() {
        String url = decodeShifted(new String(hostBytes)) + decodeShifted(new String(crashReportBytes));
        ErrorLogger.logError("url"," crash_report_url " + url);
        return url;
    }

    // Shifts every character back by four code points.
    public static String decodeShifted(String src) {

        // A null argument throws at src.length() inside the try and comes back as an empty string
        // instead of propagating.
        try {
            char[] t = new char[src.length()];
            for (int i = 0; i < src.length(); i++) {
                // The subtraction is done in int and cast back to char, so a code point below four
                // wraps to the top of the char range. For example, 2 - 4 = -2 becomes 65534.
                char c = (char) (src.charAt(i) - 4);
                t[i] = c;
            }
            src = String.valueOf(t);
        } catch(Exception e) {
            src = "";
            e.printStackTrace();
        }

        return src;
    }

    public static String getForgotPasswordUrl() {
        String url = decodeShifted(new String(hostBytes)) + decodeShifted(new String(forgotBytes));
        ErrorLogger.logError("url"," forgot_password_url " + url);
        return url;
    }

    public static String getDownloadThemeUrl() {
        String url = decodeShifted(new String(hostBytes)) + decodeShifted(new String(themeBytes));
        ErrorLogger.logError("url"," Download_theme_url " + url);
        return url;
    }

    public static String getUpdateDataUrl() {
        // The empty-string prefix only forces string concatenation; the result is the shifted host
        // with no path.
        String url = "" + decodeShifted(new String(hostBytes));
        ErrorLogger.logError("url"," Update_data_url " + url);
        return url;
    }
}
