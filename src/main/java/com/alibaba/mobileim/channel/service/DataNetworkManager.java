/*
 * Singleton BroadcastReceiver that turns connectivity and wifi RSSI broadcasts into IWXSysListener
 * events. It is registered once through registerNetBroadCastReceiver and fed listeners through
 * addWxSysListener, and onReceive then notifies every listener.
 */
package com.alibaba.mobileim.channel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 监听网络变化, 以net_state事件告诉sys listener; wifi信号强度变化以net_strength事件告诉
 */
public class DataNetworkManager extends BroadcastReceiver {
	private static final DataNetworkManager sInstance = new DataNetworkManager();
	/**
	 * Copy-on-write set: adding the same listener twice has no effect, and listeners can be added
	 * while a broadcast is being dispatched.
	 */
	private final Set<IWXSysListener> mListeners = new CopyOnWriteArraySet<IWXSysListener>();
	private boolean mRegistered;

	public static DataNetworkManager getInstance() {
		return sInstance;
	}

	public synchronized void registerNetBroadCastReceiver(Context context) {
		// The flag is checked under the method's lock, so repeated calls register the receiver
		// only once.
		if (!mRegistered) {
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			context.registerReceiver(this, filter);
			mRegistered = true;
		}
	}

	public void addWxSysListener(IWXSysListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
			// Maps RSSI to levels 0 to 4. A missing extra defaults to -200, which lands on the
			// lowest level.
			int level = WifiManager.calculateSignalLevel(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200), 5);
			for (IWXSysListener listener : mListeners) {
				listener.onWXSysListener(WXType.WXSysEventType.net_strength.getValue(), level);
			}
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No manager, no active network or a network that is not connected gives none (0). A
		// connected wifi network gives wifi (1), and any other connected type counts as mobile
		// (2).
		WXType.WXCommuType type = WXType.WXCommuType.none;
		if (info != null && info.isConnected()) {
			type = info.getType() == ConnectivityManager.TYPE_WIFI ? WXType.WXCommuType.wifi : WXType.WXCommuType.mobile;
		}
		WxLog.i("DataNetworkManager", "net change:" + type);
		for (IWXSysListener listener : mListeners) {
			listener.onWXSysListener(WXType.WXSysEventType.net_state.getValue(), type.getValue());
		}
	}
}
