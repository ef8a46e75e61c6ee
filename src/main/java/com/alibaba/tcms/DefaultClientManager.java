/*
 * Fans push data out to every package registered through SDKHelper: for each package name it
 * starts that package's ListenerService with the data, message id and signature as extras. init
 * must run first, because mContext is used both to read the registry and to start the services.
 */
package com.alibaba.tcms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.alibaba.tcms.client.SDKHelper;

/**
 * TCMS自己的客户端"1", 它的数据发给每个注册的应用
 */
public class DefaultClientManager {
    private static final DefaultClientManager sInstance = new DefaultClientManager();
    private Context mContext;

    public static DefaultClientManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
    }

    public void onPushData(long msgId, String appKey, String data, String sign, boolean isOnline) {
        // The registry is read again on every call, so packages registered or removed by another
        // process are picked up on the next push.
        for (String appName : SDKHelper.getSdkMap(mContext).keySet()) {
            Intent it = new Intent("com.alibaba.tcms.TCMSRECEIVER");
            it.setComponent(new ComponentName(appName, "com.alibaba.tcms.service.ListenerService"));
            it.putExtra("xpush_data", data);
            it.putExtra("xpush_type", "NOTICE_TYPE");
            it.putExtra("xpush_msg_id", msgId);
            it.putExtra("xpush_msg_sign", sign);
            mContext.startService(it);
        }
    }
}
