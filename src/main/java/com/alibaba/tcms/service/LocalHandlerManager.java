/*
 * Process-wide holder of one background HandlerThread and a Handler bound to its looper.
 * getHandler returns null until initHandler has run, and repeated initHandler calls are ignored
 * while the thread exists.
 */
package com.alibaba.tcms.service;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * TCMSService的后台线程
 */
public class LocalHandlerManager {
    private static final LocalHandlerManager sInstance = new LocalHandlerManager();
    private HandlerThread mThread;
    private Handler mHandler;

    public static LocalHandlerManager getInstance() {
        return sInstance;
    }

    public synchronized void initHandler() {
        if (mThread != null) {
            return;
        }
        mThread = new HandlerThread("TCMSLocalHandler");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public synchronized Handler getHandler() {
        return mHandler;
    }

    /**
     * Stops the looper and clears the thread so that a later initHandler builds a new one;
     * mHandler still refers to the stopped looper until then.
     */
    public synchronized void quit() {
        if (mThread != null) {
            mThread.quit();
            mThread = null;
        }
    }
}
