/*
 * Receives pushed messages and status changes of the push link and its xpush channel.
 */
package com.alibaba.tcms;

public interface PushDataListener {
    void onPushData(long msgId, String appKey, String data, String sign, boolean isOnline);

    void onStatus(int status, String data);

    void onXpushStatus(int status, String data);
}
