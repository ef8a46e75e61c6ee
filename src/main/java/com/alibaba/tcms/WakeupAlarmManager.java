/*
 * Keeps the device awake during login and schedules a repeating heartbeat broadcast. A partial
 * wake lock with a 60-second timeout covers login. startAwake and stopAwake add and cancel a
 * wake-up alarm every five minutes, and stopAwake also drops the login lock.
 */
package com.alibaba.tcms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * 登录时的唤醒锁和定时心跳广播
 */
public class WakeupAlarmManager {
    /**
     * 5 * 60 * 1000 = 300000 ms between heartbeats.
     */
    private static final long AWAKE_INTERVAL = 5 * 60 * 1000;
    private static final long LOGIN_WAKELOCK_TIMEOUT = 60 * 1000;
    private static WakeupAlarmManager sInstance;
    private final Context mContext;
    private final PowerManager.WakeLock mLoginWakeLock;

    private WakeupAlarmManager(Context context) {
        mContext = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mLoginWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tcms:login");
        // Not reference counted, so one release undoes any number of acquires.
        mLoginWakeLock.setReferenceCounted(false);
    }

    public static synchronized WakeupAlarmManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Rebuilt whenever it is called with a different application context, so the lock and the
        // alarms always use the current one.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new WakeupAlarmManager(app);
        }
        return sInstance;
    }

    public void acquireLoginWakeLock() {
        // The timeout releases the lock after 60000 ms even if releaseLoginWakeLock is never
        // called.
        mLoginWakeLock.acquire(LOGIN_WAKELOCK_TIMEOUT);
    }

    public void releaseLoginWakeLock() {
        mLoginWakeLock.release();
    }

    public void startAwake() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires one interval from now. Calling this again replaces the alarm,
        // because the PendingIntent is equal.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AWAKE_INTERVAL, AWAKE_INTERVAL, heartbeatIntent());
    }

    public void stopAwake() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(heartbeatIntent());
        releaseLoginWakeLock();
    }

    private PendingIntent heartbeatIntent() {
        Intent it = new Intent("com.alibaba.tcms.TCMSHEARTBEATACTION");
        it.setPackage(mContext.getPackageName());
        // Built with the same action, package and request code 0 every time, so stopAwake's cancel
        // matches the alarm startAwake set. setPackage keeps the broadcast inside this app.
        return PendingIntent.getBroadcast(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
