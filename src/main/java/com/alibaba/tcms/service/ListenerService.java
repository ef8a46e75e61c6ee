/*
 * Receives intents started in the app process and dispatches them, by their "xpush_type" extra, to
 * the push listener held by XPushManager. A notice carries JSON in "xpush_data", and its "content"
 * string goes to onCustomPushData. A device-invalid notice starts a client id refresh on a fresh
 * thread. Nothing is done when no listener is registered, and every path returns START_NOT_STICKY.
 */
package com.alibaba.tcms.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.tcms.PushListener;
import com.alibaba.tcms.XPushManager;
import com.alibaba.tcms.utils.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在应用进程里接收TCMSService推来的数据
 */
public class ListenerService extends Service {
    private static final String TAG = "ListenerService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null type, which matches neither branch below.
        String type = intent == null ? null : intent.getStringExtra("xpush_type");
        final PushListener listener = XPushManager.getInstance().getPushListener();
        PushLog.d(TAG, "onStartCommand type:" + type);
        // Without a listener, even the client id refresh is skipped.
        if (listener == null) {
            return START_NOT_STICKY;
        }
        if ("NOTICE_TYPE".equals(type)) {
            try {
                // Malformed JSON or a missing "content" key throws JSONException, which is only
                // logged.
                String content = new JSONObject(intent.getStringExtra("xpush_data")).getString("content");
                listener.onCustomPushData(this, content);
            } catch (JSONException e) {
                PushLog.e(TAG, e);
            }
        } else if ("com.alibaba.tcms.DEVICE_INVALID".equals(type)) {
            // Runs off the thread that calls onStartCommand, which is the main thread; the thread
            // is neither kept nor joined.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    XPushManager.getInstance().refreshClientId();
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
