/*
 * Sends one message with a timeout and reports the result through the callback.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;

public interface IYWMessageSender {
	/** timeout：秒 */
	void sendMessage(YWMessage message, long timeout, IWxCallback callback);
}
