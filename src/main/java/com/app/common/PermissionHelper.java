package com.app.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.app.dialog.DialogHelper;

public class PermissionHelper {

    public static String TAG = "PermissionHelper";

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // Set once the storage permissions were requested in this process.
    private static boolean storageRequested = false;

    public PermissionHelper() {
    }

    public boolean hasStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : STORAGE_PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            boolean rationale = false;
            for (String permission : STORAGE_PERMISSIONS) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    rationale = true;
                }
            }
            if (storageRequested && !rationale) {
                // Denied with "don't ask again": the user has to allow it in the app settings.
                ErrorLogger.logError(TAG, "Storage permission permanently denied");
                new DialogHelper().showAllowPermissionDialog(activity);
            } else {
                storageRequested = true;
                activity.requestPermissions(STORAGE_PERMISSIONS, DefaultValues.permissionRequestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
