/*
 * Hands out a heartbeat interval for each network location and remembers it in preferences. A
 * location seen for the first time is stored with the default, so later reads agree.
 */
package com.alibaba.tcms.heart;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 每个locationId的心跳间隔(秒), 存在preferences里, 新位置用默认值
 */
public class HeartbeatManager {
    /**
     * 270 seconds.
     */
    private static final int DEFAULT_INTERVAL = 270;
    private static HeartbeatManager sInstance;
    private final Context mContext;

    private HeartbeatManager(Context context) {
        mContext = context;
    }

    public static synchronized HeartbeatManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new HeartbeatManager(app);
        }
        return sInstance;
    }

    public Integer getHeartbeat(String locationId) {
        if (locationId == null) {
            // NetworkManager reports a null location when there is no network, and that yields
            // null rather than the default.
            return null;
        }
        SharedPreferences sp = mContext.getSharedPreferences("tcms_heartbeat", Context.MODE_PRIVATE);
        if (!sp.contains(locationId)) {
            sp.edit().putInt(locationId, DEFAULT_INTERVAL).commit();
        }
        return sp.getInt(locationId, DEFAULT_INTERVAL);
    }
}
