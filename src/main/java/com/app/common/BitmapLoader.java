package com.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class BitmapLoader {

    public static String TAG = "BitmapLoader";

    private static BitmapLoader instance;

    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    /**
     * Decodes the image file sampled down (power-of-two) to about the screen size.
     * Never returns null: throws IOException when the file cannot be decoded.
     */
    public Bitmap loadScaledBitmap(Context context, String path) throws IOException {
        if (path == null || path.length() == 0) {
            throw new IOException("No image path");
        }
        int reqWidth = AppUtils.getIntPref(context, PreferenceKeys.widthKey, 720);
        int reqHeight = AppUtils.getIntPref(context, PreferenceKeys.heightKey, 1280);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot decode " + path);
        }

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + path);
        }
        ErrorLogger.logError(TAG, "loadScaledBitmap " + options.outWidth + "x" + options.outHeight + " sample " + options.inSampleSize);
        return bitmap;
    }

    // Largest power of two that keeps both sides at least the requested size.
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
