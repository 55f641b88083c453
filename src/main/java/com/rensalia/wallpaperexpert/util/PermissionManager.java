/*
 * Helpers around the WRITE_EXTERNAL_STORAGE runtime permission: checking the grant, deciding
 * whether to explain, showing an explanation dialog and requesting it. The calls fit together as
 * check, optional explanation, then request, and the answer comes back to the activity's
 * onRequestPermissionsResult under the given request code.
 */
package com.rensalia.wallpaperexpert.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rensalia.wallpaperexpert.R;

public class PermissionManager {

    /**
     * The request is asynchronous; nothing is returned here, and the outcome arrives in
     * onRequestPermissionsResult with requestCode.
     */
    public static void requestWriteStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
    }

    public static boolean storageWritePermissionAllowed(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Answers from the WRITE_EXTERNAL_STORAGE grant, exactly like the method above.
     */
    public static boolean storageReadPermissionAllowed(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True after the user has denied once without choosing not to be asked again; false on first
     * request or after a permanent denial.
     */
    public static boolean shouldShowExplanation(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static AlertDialog showPermissionExplanation(Context context,
                                                        DialogInterface.OnClickListener onLaunchClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Cancelable, so back or an outside tap dismisses it without running onLaunchClick.
        builder.setCancelable(true);
        builder.setPositiveButton("OK", onLaunchClick);
        builder.setView(LayoutInflater.from(context).inflate(R.layout.dialog_permission, null));
        // show() returns the displayed dialog so the caller can dismiss it later.
        return builder.show();
    }
}
