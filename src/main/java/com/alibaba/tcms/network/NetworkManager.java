/*
 * Tracks connectivity for the process. init reads the current network and then registers for
 * connectivity broadcasts. Each broadcast recomputes the type and a location id, and notifies
 * listeners only when either one changed. recycle undoes init, after which init must be called
 * again.
 */
package com.alibaba.tcms.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.alibaba.tcms.utils.PushLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听网络变化, 记录当前网络类型和位置(每个网络一个locationId)
 */
public class NetworkManager {
    private static final String TAG = "NetworkManager";
    private static final NetworkManager sInstance = new NetworkManager();
    /**
     * Copy-on-write, so listeners can be added or cleared while a broadcast is notifying them.
     */
    private final List<NetworkChangedListener> mListeners = new CopyOnWriteArrayList<>();
    private Context mContext;
    private volatile CommuType mLastCommuType = CommuType.NONE;
    private volatile String mLocationId;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes a snapshot before update so the old and new values can be compared.
            CommuType lastType = mLastCommuType;
            String lastLocationId = mLocationId;
            update();
            // Example: a repeated Wi-Fi broadcast for the same network changes nothing and is
            // ignored, while moving to another Wi-Fi network changes the location id and notifies.
            if (lastType == mLastCommuType && TextUtils.equals(lastLocationId, mLocationId)) {
                return;
            }
            PushLog.i(TAG, "changeNetwork:" + mLastCommuType + " locationId:" + mLocationId);
            for (NetworkChangedListener listener : mListeners) {
                listener.changeNetwork(mLastCommuType);
            }
        }
    };

    public static NetworkManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        // Reading the state before registering means the sticky broadcast delivered on
        // registration finds no change and notifies nobody.
        update();
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void update() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        mLastCommuType = CommuType.of(info);
        // Example: WIFI with extra info "x" gives "WIFI_x", a null extra gives "WIFI_null", and no
        // network gives null.
        mLocationId = mLastCommuType.isValidNetworkStatus() ? mLastCommuType.name() + "_" + info.getExtraInfo() : null;
    }

    public void addNetworkChangedListener(NetworkChangedListener listener) {
        mListeners.add(listener);
    }

    public CommuType getLastCommuType() {
        return mLastCommuType;
    }

    public String getLocationId() {
        return mLocationId;
    }

    public void recycle() {
        mListeners.clear();
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            // Nulling the context makes a second recycle a no-op.
            mContext = null;
        }
    }
}
