/*
 * Small Android helpers: converts density-independent pixels to pixels and checks whether the
 * storage-writing and fine-location permissions are granted.
 */
package com.garmeria.esupcommon;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class Utils {

    public static int dip2pix(Context context, float dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, giving 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean hasPermissionExternalStorage(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissionLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
