/*
 * Base service that queues every start intent onto one HandlerThread named by the subclass, so
 * onHandleIntent calls run one at a time in arrival order. It never stops itself and returns
 * START_STICKY, so after being killed it may be restarted with a null intent, which subclasses
 * must accept. onDestroy quits the looper, and queued work is dropped.
 */
package com.alibaba.tcms.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * 在一个工作线程上依次处理启动的intent, 处理完不停止服务
 */
public abstract class TCMSIntentService extends Service {
    private final String mName;
    private Handler mHandler;

    public TCMSIntentService(String name) {
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread is created once per service instance; all later start commands share it.
        HandlerThread thread = new HandlerThread(mName);
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onHandleIntent(intent);
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);
}
