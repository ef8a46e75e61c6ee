/*
 * Hooks around sending: the first may replace or cancel a message before it goes out, the second
 * reports whether sending succeeded.
 */
package com.alibaba.mobileim.conversation;

public interface IYWMessageLifeCycleListener {
	/** 返回要发送的消息，返回null则不发送 */
	YWMessage onMessageLifeBeforeSend(YWConversation conversation, YWMessage message);

	void onMessageLifeFinishSend(YWMessage message, boolean success);
}
