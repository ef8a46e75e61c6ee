/*
 * Asks PackageManager whether the package named appName declares the ListenerService component.
 * NameNotFoundException, thrown when the package or the service is missing, becomes false.
 */
package com.alibaba.tcms.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppCheckUtil {
    /**
     * 应用是否声明了ListenerService
     */
    public static boolean isTCMServiceExists(Context context, String appName) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(appName, "com.alibaba.tcms.service.ListenerService"), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
