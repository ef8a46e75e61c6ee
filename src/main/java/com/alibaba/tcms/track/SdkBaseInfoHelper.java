/*
 * Singleton holding the current network type for tracking lines; the value is NONE until
 * setNetwork is called.
 */
package com.alibaba.tcms.track;

import com.alibaba.tcms.network.CommuType;

/**
 * 埋点公共信息
 */
public class SdkBaseInfoHelper {
    private static final SdkBaseInfoHelper sInstance = new SdkBaseInfoHelper();
    /**
     * Volatile so that EventTrack, writing on other threads, sees the latest value set.
     */
    private volatile CommuType mNetwork = CommuType.NONE;

    public static SdkBaseInfoHelper getInstance() {
        return sInstance;
    }

    public CommuType getNetwork() {
        return mNetwork;
    }

    public void setNetwork(CommuType network) {
        mNetwork = network;
    }
}
