/*
 * Connects the IM channel through TCMSService and reports the outcome. init registers a receiver
 * on the shared state-change action and starts the service with a channel key. sendTcmsStatus
 * later broadcasts that same action, and the receiver turns it into a success or failure callback.
 * The remaining methods send commands to the service; getPrivateChannelNo and
 * refreshPrivateChannelNo wait for a reply.
 */
package com.alibaba.tcms;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.tcms.client.ServiceChooseHelper;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.vconn.ChannelConnectionListener;
import com.alibaba.wxlib.util.SysUtil;

/**
 * IM通道通过TCMSService连接
 */
public class VConnManager {
    private static final String TAG = "VConnManager";
    private static final String ACTION = "com.alibaba.tcms.TCMS_STATE_CHANGE_RECEIVER";
    private static final String CONNECTIONED = "com.alibaba.tcms.channel.CONNECTIONED";
    private static final String CONNECTIONFAILS = "com.alibaba.tcms.channel.CONNECTIONFAILS";
    private static final VConnManager sInstance = new VConnManager();

    public static VConnManager getInstance() {
        return sInstance;
    }

    public void init(Application app, String appKey, final ChannelConnectionListener listener, String channelKey) {
        // XPushManager listens on the same action for its own types, so each receiver ignores the
        // types it does not handle.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getStringExtra("xpush_type");
                PushLog.d(TAG, "onReceive:" + type);
                if (CONNECTIONED.equals(type)) {
                    listener.channelConnectSuccess();
                } else if (CONNECTIONFAILS.equals(type)) {
                    listener.channelConnectFails();
                }
            }
        }, new IntentFilter(ACTION));
        // The receiver is registered before the service starts, so it is already in place when the
        // service first reports a status.
        ServiceChooseHelper.startService(app, channelKey);
    }

    public void clearWearyCheck() {
        // These commands pass no receiver, so nothing waits for a reply.
        SysUtil.sApp.startService(ServiceChooseHelper.command(SysUtil.sApp, "clearWearyCheck?"));
    }

    public void dump(String file) {
        SysUtil.sApp.startService(ServiceChooseHelper.command(SysUtil.sApp, "dump?" + file));
    }

    public String getPrivateChannelNo() {
        return channelNo("getChannelNo");
    }

    public String refreshPrivateChannelNo() {
        // refresh=1 reaches GetChannelNoAction through Action.parser, which makes it ask for a new
        // number.
        return channelNo("getChannelNo?refresh=1");
    }

    /**
     * Blocks for up to ServiceChooseHelper's 10-second timeout. Any non-zero code, including -1 on
     * timeout, yields "" rather than null.
     */
    private String channelNo(String command) {
        TCMResult<String> result = ServiceChooseHelper.call(SysUtil.sApp, command);
        return result.getCode() == 0 ? result.getData() : "";
    }

    /**
     * 3 已连接, 2 连接失败
     */
    public void sendTcmsStatus(int status) {
        Intent it = new Intent(ACTION);
        // Any status other than 3 or 2 sends nothing, so the listener hears only final outcomes.
        if (3 == status) {
            it.putExtra("xpush_type", CONNECTIONED);
        } else if (2 == status) {
            it.putExtra("xpush_type", CONNECTIONFAILS);
        } else {
            return;
        }
        SysUtil.sApp.sendBroadcast(it);
    }
}
