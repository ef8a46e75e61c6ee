/*
 * Holds the latest TCMS connection status as a process-wide value, which is 0 until setStatus is
 * first called.
 */
package com.alibaba.tcms;

import com.alibaba.tcms.utils.PushLog;

/**
 * TCMS连接状态, 由TCMSService设置
 */
public class TCMSStatusManager {
    private static final TCMSStatusManager sInstance = new TCMSStatusManager();
    /**
     * volatile so a status written by one thread is seen by readers on other threads without
     * locking.
     */
    private volatile int mStatus;

    public static TCMSStatusManager getInstance() {
        return sInstance;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        PushLog.d("TCMSStatusManager", "setStatus:" + status);
        mStatus = status;
    }
}
