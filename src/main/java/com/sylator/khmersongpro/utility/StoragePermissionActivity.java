/*
 * Helpers for the WRITE_EXTERNAL_STORAGE runtime permission: a static check that reports whether
 * the permission still has to be asked for, and an instance method that asks for it on a given
 * activity through ActivityCompat.
 */
package com.sylator.khmersongpro.utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class StoragePermissionActivity
        extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Returns true when running on API 23+ and the storage permission has not been granted yet.
     */
    public static boolean hasStoragePermission(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing when the permission is already granted; otherwise it asks for it with request
     * code 1, which comes back with the user's answer.
     */
    public void requestStoragePermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        } else {
            // The rationale path and the plain path send the same request, and no explanation is
            // shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }
}
