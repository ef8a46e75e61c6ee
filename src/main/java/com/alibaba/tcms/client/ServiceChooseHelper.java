package com.alibaba.tcms.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alibaba.tcms.TCMResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 给本应用的TCMSService发命令
 */
public class ServiceChooseHelper {
    private static final long TIMEOUT_SECONDS = 10;

    public static void startService(Context context, String channelKey) {
        Intent it = command(context, "serviceStart");
        it.putExtra("withLogin", 0);
        it.putExtra("appName", context.getPackageName());
        it.putExtra("push_channel_key", channelKey);
        context.startService(it);
    }

    public static Intent command(Context context, String command) {
        Intent it = new Intent();
        it.setComponent(new ComponentName(context.getPackageName(), "com.alibaba.tcms.service.TCMSService"));
        it.putExtra("command", "xpushnative://xpush/" + command);
        return it;
    }

    /**
     * 发命令并等待应答, 超时返回code -1
     */
    public static TCMResult<String> call(Context context, String command) {
        final CountDownLatch latch = new CountDownLatch(1);
        // The one-element array lets the anonymous receiver hand its value back to this method.
        final String[] data = new String[1];
        Intent it = command(context, command);
        it.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Runs on another thread; countDown makes this write visible once await returns.
                data[0] = resultData.getString("data");
                latch.countDown();
            }
        });
        context.startService(it);
        try {
            latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait falls through with the interrupt flag restored, and counts as a
            // timeout if no reply has arrived.
            Thread.currentThread().interrupt();
        }
        // A reply that arrives after the timeout is ignored, and a reply without "data" also
        // counts as a timeout.
        return data[0] == null ? new TCMResult<String>(-1, "超时") : TCMResult.parse(data[0]);
    }
}
