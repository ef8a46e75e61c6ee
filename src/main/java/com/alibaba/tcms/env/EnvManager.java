/*
 * The process-wide current TCMS environment, ONLINE until SwitchEnvAction sets another. It is
 * volatile so every thread sees the change.
 */
package com.alibaba.tcms.env;

public class EnvManager {
    private static final EnvManager sInstance = new EnvManager();
    private volatile TcmsEnvType mEnvType = TcmsEnvType.ONLINE;

    public static EnvManager getInstance() {
        return sInstance;
    }

    public TcmsEnvType getEnvType() {
        return mEnvType;
    }

    public void setEnvType(TcmsEnvType envType) {
        mEnvType = envType;
    }
}
