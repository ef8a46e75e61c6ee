/*
 * Callback for when the service connection is established.
 */
package com.alibaba.mobileim.channel.event;

public interface IServiceConnectListener {
	void onServiceConnected();
}
