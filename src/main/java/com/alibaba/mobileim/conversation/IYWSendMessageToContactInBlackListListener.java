/*
 * Lets the app decide whether a message to a blacklisted contact still goes out.
 */
package com.alibaba.mobileim.conversation;

public interface IYWSendMessageToContactInBlackListListener {
	/** 返回true则仍然发送 */
	boolean sendMessageToContactInBlackList(YWConversation conversation, YWMessage message);
}
