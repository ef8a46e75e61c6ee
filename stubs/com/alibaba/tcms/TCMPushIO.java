package com.alibaba.tcms;

import android.content.Context;

import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.wxlib.store.PersistManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stand-in for the push link (a native library and a push server in the original). startPush reports
 * onStatus(2), onStatus(1) and onXpushStatus(0) to the PushDataListener; stopPush drops the link and reports nothing,
 * as the service asked for it (a run plays the server dropping the link by calling the listener's onStatus(0)); while
 * the monitor runs, a heartbeat on a dead link connects again. It registers client ids per appKey, made from a device id it keeps
 * under "push_device_id_key_v1", keeps tags, aliases, app status, the heartbeat interval and a private channel number,
 * and tells the server time (this machine's). A run plays the server by calling the listener's onPushData.
 */
public class TCMPushIO {
    private static final String TAG = "TCMPushIO";
    private static final TCMPushIO sInstance = new TCMPushIO();
    private final Map<String, String> mClientIds = new HashMap<>();
    private final Map<String, Set<String>> mTags = new HashMap<>();
    private final Map<String, Set<String>> mAliases = new HashMap<>();
    private final Map<String, Integer> mAppStatus = new HashMap<>();
    private PushDataListener mListener;
    private Context mMonitor;
    private boolean mConnected;
    private int mXpushStatus = -1;
    private int mHeartbeatInterval;
    private String mChannelNo;

    public static TCMPushIO getInstance() {
        return sInstance;
    }

    public void setPushDataListener(PushDataListener listener) {
        mListener = listener;
    }

    public synchronized void startMonitor(Context context) {
        mMonitor = context.getApplicationContext();
    }

    public synchronized void stopMonitor() {
        mMonitor = null;
    }

    public synchronized void startPush(Context context) {
        if (mConnected) {
            return;
        }
        PushLog.d(TAG, "startPush env:" + EnvManager.getInstance().getEnvType());
        mListener.onStatus(2, null);
        mConnected = true;
        mListener.onStatus(1, null);
        mXpushStatus = 0;
        mListener.onXpushStatus(0, deviceId(context));
    }

    public synchronized void stopPush() {
        if (!mConnected) {
            return;
        }
        mConnected = false;
        mXpushStatus = -1;
    }

    public synchronized void sendHeartbeat(boolean force) {
        PushLog.d(TAG, "sendHeartbeat force:" + force + " interval:" + mHeartbeatInterval + " connected:" + mConnected);
        if (!mConnected && mMonitor != null) {
            startPush(mMonitor);
        }
    }

    public synchronized void setHeartbeatInterval(String locationId, int interval) {
        PushLog.d(TAG, "setHeartbeatInterval " + locationId + ":" + interval);
        mHeartbeatInterval = interval;
    }

    public int getXpushStatus() {
        return mXpushStatus;
    }

    /**
     * @return 3 connected, 2 not connected
     */
    public int getChannelStatus() {
        return mConnected ? 3 : 2;
    }

    private String deviceId(Context context) {
        String id = PersistManager.getInstance().getString(context, "push_device_id_key_v1");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            PersistManager.getInstance().putString(context, "push_device_id_key_v1", id);
        }
        return id;
    }

    public synchronized String getClientId(Context context, String appKey) {
        String clientId = UUID.nameUUIDFromBytes((deviceId(context) + "/" + appKey).getBytes()).toString();
        mClientIds.put(appKey, clientId);
        return clientId;
    }

    public synchronized boolean unregClientId(String appKey) {
        return mClientIds.remove(appKey) != null;
    }

    public void unRegDefaultClientId(Context context) {
        unregClientId("1");
    }

    private static Set<String> of(Map<String, Set<String>> map, String appKey) {
        Set<String> set = map.get(appKey);
        if (set == null) {
            set = new TreeSet<>();
            map.put(appKey, set);
        }
        return set;
    }

    public synchronized String setTags(String appKey, String tags) {
        of(mTags, appKey).addAll(Arrays.asList(tags.split(",")));
        return of(mTags, appKey).toString();
    }

    public synchronized String unsetTag(String appKey, String tag) {
        of(mTags, appKey).remove(tag);
        return of(mTags, appKey).toString();
    }

    public synchronized String bindAlias(String appKey, String alias) {
        of(mAliases, appKey).add(alias);
        return of(mAliases, appKey).toString();
    }

    public synchronized String unbindAlias(String appKey, String alias) {
        of(mAliases, appKey).remove(alias);
        return of(mAliases, appKey).toString();
    }

    public synchronized void setAppStatus(String appKey, int status) {
        mAppStatus.put(appKey, status);
    }

    public long getServiceTime() {
        return System.currentTimeMillis();
    }

    public synchronized String getPrivateChannelNo(boolean refresh) {
        if (mChannelNo == null || refresh) {
            mChannelNo = String.valueOf(100000 + new Random().nextInt(900000));
        }
        return mChannelNo;
    }

    public void setDebug(boolean debug) {
        PushLog.d(TAG, "setDebug:" + debug);
    }
}
