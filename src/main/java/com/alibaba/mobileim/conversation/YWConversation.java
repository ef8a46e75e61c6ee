/*
 * Read view of one conversation: its id, type, pin state, latest time and content, unread count
 * and draft. It also exposes the sender and loader used to send and fetch its messages.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.lib.presenter.conversation.ConversationDraft;

public interface YWConversation {
	String getConversationId();

	YWConversationType getConversationType();

	boolean isTop();

	/** 秒 */
	long getLatestTime();

	long getLatestTimeInMillisecond();

	String getLatestContent();

	int getUnreadCount();

	ConversationDraft getConversationDraft();

	void setConversationDraft(ConversationDraft draft);

	IYWMessageSender getMessageSender();

	IYWMessageLoader getMessageLoader();
}
