/*
 * Asks at run time for permission to write external storage. A short toast comes first when the
 * system says a rationale is due, then the request goes out with a fixed code. Below Android 6.0
 * the check is skipped, since permissions there are granted at install.
 */
package com.solmerel.bicdroidschool.down.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class PermissionUtil {
    /**
     * The permission result comes back to the activity tagged with this code.
     */
    private final static int PERMISSION_REQUEST_CODE = 0x01;

    public static void checkStorage(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (!checkPermission(activity, permission)) {
                // The toast only precedes the system dialog; the request is made whether or not it
                // shows.
                if (shouldShowRationale(activity, permission)) {
                    showMessage(activity, "下载需要开启读写文件权限");
                }
                ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_REQUEST_CODE);
            }
        }
    }
    private static void showMessage(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * 检测某个权限是否已经授权
     */
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    protected static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
