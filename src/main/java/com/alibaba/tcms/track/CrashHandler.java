/*
 * Process-wide uncaught-exception hook. It logs the crash, records a "crash" event carrying the
 * stack trace when an EventTrack exists, then hands the exception to whichever default handler was
 * installed before init.
 */
package com.alibaba.tcms.track;

import android.util.Log;

import com.alibaba.tcms.utils.PushLog;

import java.util.Properties;

/**
 * 记录未捕获的异常, 再交给原来的处理者
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler sInstance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public synchronized void init() {
        // The check stops a second init from saving this handler as its own predecessor, which
        // would make uncaughtException call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        PushLog.e(TAG, "crash in " + thread.getName(), ex);
        // Tracking is skipped when EventTrackManager was never initialised or was uninitialised.
        EventTrack track = EventTrackManager.getEventTrack();
        if (track != null) {
            Properties properties = new Properties();
            properties.setProperty("stack", Log.getStackTraceString(ex));
            track.commitEvent("crash", null, thread.getName(), null, null, properties, true, null);
        }
        // Chaining lets the earlier handler, normally the platform default, still run; with none,
        // only the log and track entries remain.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
