/*
 * Activity that, on Android M and later, asks for the overlay permission and for any of three
 * runtime permissions still denied, then closes itself. onCreate issues both kinds of request
 * together: the overlay request opens the system settings screen for this package, and the runtime
 * ones go out in one batch. The overlay answer arrives in onActivityResult and is passed into
 * onRequestPermissionsResult, whose switch shows a toast on denial and finishes for every request
 * code. The needRequestPermission flag keeps the activity open only while the settings screen is
 * pending.
 */
package com.alibaba.wxlib.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.alibaba.wxlib.log.BaseLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限申请页
 */
@TargetApi(Build.VERSION_CODES.M)
public class RequestPermissionActivity extends Activity {
    private static final String TAG = "RequestPermissionActivity";
    /**
     * Code for the batched runtime request; it has no case in the result switch, so its answer
     * lands in default and just finishes.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int WRITE_STORAGE_CODE = 2;
    private static final int READ_PHONE_STATE_CODE = 3;
    private static final int MANAGER_OVERLAY_CODE = 4;
    private static final int RECORD_AUDIO_CODE = 5;

    /**
     * Set only when the overlay settings screen was launched; false means nothing awaits
     * onActivityResult, so requestPermission finishes at once.
     */
    private boolean needRequestPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        requestPermission();
    }

    private void requestPermission() {
        // Below M neither request is made, the flag stays false and the activity finishes straight
        // away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //需要特殊权限处理，SYSTEM_ALERT_WINDOW
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // The settings screen answers with code 4 through onActivityResult, not through
                // the permission callback.
                startActivityForResult(intent, MANAGER_OVERLAY_CODE);
                this.needRequestPermission = true;
            }

            int hasWriteSdcardPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasRecordAudioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int read_phone_state = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

            // Only permissions not yet granted are listed; with storage granted and the other two
            // denied the batch is [RECORD_AUDIO, READ_PHONE_STATE], and an empty list sends no
            // request.
            List<String> permissionList = new ArrayList<>();
            if (hasWriteSdcardPermission != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
            if(read_phone_state != PackageManager.PERMISSION_GRANTED){
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }

            if (permissionList.size() > 0) {
                String[] permissions = permissionList.toArray(new String[permissionList.size()]);
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
            }
        }
        // Finishing depends only on the overlay flag, not on whether a runtime batch was sent
        // above.
        if(!this.needRequestPermission) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseLog.d(TAG, "onRequestPermissionsResult, requestCode = " + requestCode);
        // Only the first entry is logged; a null or empty array, as forwarded from
        // onActivityResult, logs nothing.
        if (grantResults != null && grantResults.length > 0) {
            BaseLog.d(TAG, "grantResult = " + grantResults[0]);
        }
        switch (requestCode) {
            case WRITE_STORAGE_CODE:
                // A null or empty result counts as denied, as does a first entry other than
                // granted.
                if(grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "存储权限被禁止,可以在应用设置中进行修改", Toast.LENGTH_LONG).show();
                }
                finish();
                break;
            case READ_PHONE_STATE_CODE:
                if(grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "通话权限被禁止,可以在应用设置中进行修改", Toast.LENGTH_LONG).show();
                }
                finish();
                break;
            case MANAGER_OVERLAY_CODE:
                // Overlay state is queried again instead of read from grantResults, because the
                // forwarded arrays are empty.
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "悬浮框功能被禁止", Toast.LENGTH_LONG).show();
                }
                finish();
                break;
            case RECORD_AUDIO_CODE:
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "录音功能被禁止，可以在应用设置中进行修改", Toast.LENGTH_LONG).show();
                }
                finish();
                break;
            // Covers REQUEST_PERMISSIONS (1) and any unknown code: the activity finishes with no
            // toast.
            default:
                finish();
                break;
        }
    }

    /**
     * The overlay settings screen answers here, not in onRequestPermissionsResult; its code is
     * handed on to that switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MANAGER_OVERLAY_CODE) {
            onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseLog.d(TAG, "onDestroy");
    }

}
