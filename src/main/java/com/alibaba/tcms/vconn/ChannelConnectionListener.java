/*
 * Callback pair reporting whether a channel connection attempt succeeded or failed.
 */
package com.alibaba.tcms.vconn;

public interface ChannelConnectionListener {
    void channelConnectSuccess();

    void channelConnectFails();
}
