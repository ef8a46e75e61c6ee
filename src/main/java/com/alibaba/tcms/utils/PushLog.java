/*
 * Wrapper over android.util.Log for the push module, gated by a level. A message is written only
 * when the threshold set by initLogLevel is at or below the message's level; the threshold starts
 * at DEBUG. runLogcat separately streams the system log into a rotating file in the log directory.
 */
package com.alibaba.tcms.utils;

import android.content.Context;
import android.util.Log;

import com.alibaba.wxlib.util.SysUtil;

/**
 * push模块日志, 低于当前级别的不输出
 */
public class PushLog {
    private static final String TAG = "PushLog";
    /**
     * Example: after initLogLevel(Log.WARN), d and i are dropped while w and e still log.
     */
    private static int sLevel = Log.DEBUG;

    public static void initLogLevel(int level) {
        sLevel = level;
    }

    public static void d(String tag, String msg) {
        if (sLevel <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sLevel <= Log.INFO) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sLevel <= Log.WARN) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (sLevel <= Log.ERROR) Log.e(tag, msg);
    }

    public static void e(String tag, Throwable t) {
        e(tag, "", t);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sLevel <= Log.ERROR) Log.e(tag, msg, t);
    }

    /**
     * 把logcat写到日志目录下的文件, 阻塞到logcat退出
     */
    public static void runLogcat(Context context) {
        try {
            // Rotates at 1024 KB and keeps two backups. waitFor blocks the calling thread for as
            // long as logcat runs, so call this from a background thread.
            Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f",
                    SysUtil.getLogPath() + "tcms_logcat.txt", "-r", "1024", "-n", "2"}).waitFor();
        } catch (Exception e) {
            // Failures, including interruption, go straight to Log.w, bypassing the level gate.
            Log.w(TAG, "runLogcat", e);
        }
    }
}
