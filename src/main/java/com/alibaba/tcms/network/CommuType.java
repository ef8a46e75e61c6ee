/*
 * Classifies the active network as none, mobile or Wi-Fi, keeping the matching ConnectivityManager
 * constant, or -1 for none.
 */
package com.alibaba.tcms.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum CommuType {
    NONE(-1), MOBILE(ConnectivityManager.TYPE_MOBILE), WIFI(ConnectivityManager.TYPE_WIFI);

    private final int mType;

    CommuType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public boolean isValidNetworkStatus() {
        return this != NONE;
    }

    static CommuType of(NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        // Any connected type other than Wi-Fi, such as Ethernet, counts as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : MOBILE;
    }
}
