/*
 * The entry point for an app that uses xpush. init records the app key and listener and registers
 * the package in SDKHelper so pushed data is forwarded to it. It then listens for service enable
 * and disable broadcasts and starts TCMSService with login requested. getClientId and
 * refreshClientId query the service synchronously afterwards, so init must come first.
 */
package com.alibaba.tcms;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.tcms.client.SDKHelper;
import com.alibaba.tcms.client.ServiceChooseHelper;
import com.alibaba.tcms.utils.PushLog;

/**
 * 应用使用xpush的入口
 */
public class XPushManager {
    private static final String TAG = "XPushManager";
    private static final XPushManager sInstance = new XPushManager();
    private Context mContext;
    private String mAppKey;
    private PushListener mListener;

    public static XPushManager getInstance() {
        return sInstance;
    }

    public void init(Application app, String appKey, PushListener listener) {
        mContext = app;
        mAppKey = appKey;
        mListener = listener;
        // Written before the service is started, so the registry already lists this package when
        // DefaultClientManager forwards data.
        SDKHelper.regClient(app, appKey, app.getPackageName());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getStringExtra("xpush_type");
                PushLog.d(TAG, "onReceive:" + type);
                if ("com.alibaba.tcms.status.ENABLE".equals(type)) {
                    // mListener must be non-null; it is called on the main thread when the
                    // broadcast arrives.
                    mListener.onServiceStatus(true);
                } else if ("com.alibaba.tcms.status.DISABLE".equals(type)) {
                    mListener.onServiceStatus(false);
                }
            }
        }, new IntentFilter("com.alibaba.tcms.TCMS_STATE_CHANGE_RECEIVER"));
        Intent it = ServiceChooseHelper.command(app, "serviceStart");
        // withLogin is 1 here, against 0 in ServiceChooseHelper.startService, which VConnManager
        // uses.
        it.putExtra("withLogin", 1);
        it.putExtra("appName", app.getPackageName());
        app.startService(it);
    }

    public PushListener getPushListener() {
        return mListener;
    }

    public TCMResult<String> getClientId() {
        // Blocks for up to 10 seconds; a timeout gives code -1.
        return ServiceChooseHelper.call(mContext, "getClientId?appKey=" + mAppKey);
    }

    /**
     * 设备失效后重新取clientId并通知应用
     */
    public void refreshClientId() {
        TCMResult<String> result = getClientId();
        PushLog.i(TAG, "refreshClientId code:" + result.getCode());
        // On a non-zero code, including a timeout, the listener is not told anything.
        if (result.getCode() == 0) {
            mListener.onClientIdUpdate(result.getData());
        }
    }
}
