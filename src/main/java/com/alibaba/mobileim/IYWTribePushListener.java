/*
 * Callback for a batch of new group messages, identified by the numeric tribe id.
 */
package com.alibaba.mobileim;

import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

/**
 * 群聊新消息到达
 */
public interface IYWTribePushListener {
	void onPushMessage(long tribeId, List<YWMessage> messages);
}
