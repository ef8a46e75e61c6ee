/*
 * Thin pass-through to android.util.Log. Every call is written regardless of any level setting,
 * unlike PushLog, which checks its threshold first.
 */
package com.alibaba.wxlib.log;

import android.util.Log;

/**
 * 基础日志
 */
public class BaseLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
