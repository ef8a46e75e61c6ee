/*
 * Static helpers that check storage and overlay permissions for a caller and report success
 * through a shared IWxCallback, plus a launcher for RequestPermissionActivity. Each request method
 * first stores its callback in one static field, replacing any earlier one, and getCallback
 * returns whichever was stored last. Success is reported at once when the permission is already
 * held or the OS is below M.
 */
package com.alibaba.wxlib.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.alibaba.wxlib.log.BaseLog;

public class RequestPermissionUtil {
    private static final String TAG = "RequestPermissionUtil";
    public static final int READ_STORAGE_CODE = 1;
    public static final int WRITE_STORAGE_CODE = 2;
    public static final int READ_PHONE_STATE_CODE = 3;
    /**
     * One slot shared by every call; only the most recent request's callback is kept.
     */
    private static IWxCallback mCallback;

    public static void requestSDCardPermission(Activity activity, IWxCallback wxCallback) {
        mCallback = wxCallback;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //需要动态授权 WRITE_EXTERNAL_STORAGE
            int hasWriteSdcardPermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteSdcardPermission != PackageManager.PERMISSION_GRANTED) {
                // The answer goes to the passed activity's onRequestPermissionsResult with code 2;
                // this method calls no callback on that path.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_STORAGE_CODE);
            } else {
                //已经拥有权限，做回调
                if(mCallback != null) {
                    mCallback.onSuccess();
                }
            }
        } else {
            //不需要授权，直接回调
            if(mCallback != null) {
                mCallback.onSuccess();
            }
        }
    }

    public static void requestOverlayPermission(Context context, IWxCallback wxCallback) {
        mCallback = wxCallback;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, with overlays not yet allowed, nothing happens here and the callback
            // is not called.
            if(Settings.canDrawOverlays(context)) {
                if(mCallback != null) {
                    mCallback.onSuccess();
                }
            }
        } else {
            if(mCallback != null) {
                mCallback.onSuccess();
            }
        }
    }

    public static void startRequestPermissionActivity(Context context) {
        BaseLog.d(TAG, "startRequestPermissionActivity");
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        // NEW_TASK is required when context is not an Activity, such as an application context;
        // SINGLE_TOP reuses an instance already on top, and since requests are made only in
        // onCreate a reused one asks nothing again.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static IWxCallback getCallback() {
        return mCallback;
    }
}
