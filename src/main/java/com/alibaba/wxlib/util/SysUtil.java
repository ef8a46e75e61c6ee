/*
 * Process-wide helpers that all rest on the Application stored by setApplication, so that call
 * comes first. Most methods return false or do nothing while sApp is null, but getLogPath
 * dereferences it directly, as do SimpleKVStore's setters. Process identity comes from matching
 * the current pid against ActivityManager's running-process list. Network and foreground checks
 * read live system state on every call rather than caching it.
 */
package com.alibaba.wxlib.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.preference.PreferenceManager;

import com.alibaba.wxlib.log.BaseLog;

import java.io.File;
import java.util.List;

/**
 * 应用、进程与网络的公共工具
 */
public class SysUtil {
    private static final String TCMS_SERVICE = "com.alibaba.tcms.service.TCMSService";
    public static final String SHARE_CHANNEL_DOMAIN = "share_channel_domain";

    public static Application sApp;
    /**
     * Empty until setApplication finds a signature; it then holds the first signing certificate as
     * a hex character string.
     */
    public static String sSignature = "";
    public static String sTTID;
    public static int sInetMode;

    public static void setApplication(Context context) {
        if (context == null) {
            return;
        }
        // Storing the application context keeps this static field from holding an Activity.
        sApp = (Application) context.getApplicationContext();
        try {
            android.content.pm.Signature[] signatures = sApp.getPackageManager().getPackageInfo(sApp.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length > 0) {
                // Only the first signature is kept when the package has several.
                sSignature = signatures[0].toCharsString();
            }
        } catch (Exception e) {
            BaseLog.w("SysUtil", "setApplication", e);
        }
    }

    public static boolean isDebug() {
        // True only when the app is marked debuggable in its ApplicationInfo flags.
        return sApp != null && (sApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getCurProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                // Matched by pid because one package can run several processes with different
                // names.
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        // Falls back to Application.getProcessName when the running list is null or has no entry
        // for this pid.
        return Application.getProcessName();
    }

    public static boolean isMainProcess() {
        // The main process is the one named exactly like the package; for example, a process named
        // "pkg:worker" does not count for package "pkg".
        return sApp != null && sApp.getPackageName().equals(getCurProcessName(sApp));
    }

    public static boolean isTCMSServiceProcess(Context context) {
        if (context == null) {
            return false;
        }
        try {
            // Reads the process that this package's manifest declares for TCMSService and compares
            // it with the current process name. A service declared without its own process gets
            // the application's process, so it matches the main process.
            ServiceInfo info = context.getPackageManager().getServiceInfo(new ComponentName(context, TCMS_SERVICE), 0);
            return info.processName != null && info.processName.equals(getCurProcessName(context));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean checkNetAvailable() {
        if (sApp == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) sApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isForeground() {
        if (sApp == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) sApp.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.pid == Process.myPid()) {
                    // Only IMPORTANCE_FOREGROUND counts; visible or service importance returns
                    // false.
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static String getLogPath() {
        File dir = new File(sApp.getFilesDir(), "log");
        // Creates the directory when it is absent; the returned path ends with "/" so callers can
        // append a file name, as in ".../files/log/tcms_logcat.txt".
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /**
     * 2 公共通道，3 私有通道
     */
    public static void setShareChannelDomain(int domain) {
        // Values other than 2 and 3 are ignored, so passing 1 leaves any stored domain unchanged;
        // per the doc, 2 is the public and 3 the private channel.
        if (sApp != null && (domain == 2 || domain == 3)) {
            PreferenceManager.getDefaultSharedPreferences(sApp).edit().putInt(SHARE_CHANNEL_DOMAIN, domain).apply();
        }
    }
}
