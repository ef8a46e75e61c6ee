/*
 * Singleton that forwards login-status queries and heartbeat requests to TCMPushIO, logging the
 * force flag of each heartbeat first.
 */
package com.alibaba.tcms.service;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.utils.PushLog;

/**
 * xpush登录状态与心跳
 */
public class TCMPush {
    private static final String TAG = "TCMPush";
    private static final TCMPush sInstance = new TCMPush();

    public static TCMPush getInstance() {
        return sInstance;
    }

    /**
     * @return 0 已登录
     */
    public int getXpushStatus() {
        // Per the doc, 0 means logged in; other values are passed through unchanged.
        return TCMPushIO.getInstance().getXpushStatus();
    }

    public void sendHeartbeat(boolean force) {
        PushLog.d(TAG, "sendHeartbeat force:" + force);
        TCMPushIO.getInstance().sendHeartbeat(force);
    }
}
