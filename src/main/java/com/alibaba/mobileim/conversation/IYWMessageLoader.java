/*
 * Loads up to count messages that mention the current user and delivers them through the callback.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;

public interface IYWMessageLoader {
	/** onSuccess(List<YWMessage>)：@我的消息，新的在前 */
	void loadAtMessages(int count, IWxCallback callback);
}
