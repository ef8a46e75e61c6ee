/*
 * Callback for newly arrived messages in any conversation, handed over as one batch together with
 * that conversation.
 */
package com.alibaba.mobileim;

import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

/**
 * 新消息到达（所有会话）
 */
public interface IYWPushListener {
	void onPushMessage(YWConversation conversation, List<YWMessage> messages);
}
