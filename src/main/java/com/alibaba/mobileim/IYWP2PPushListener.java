/*
 * Callback for a batch of newly arrived one-to-one chat messages, given together with the contact
 * they came from.
 */
package com.alibaba.mobileim;

import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

/**
 * 单聊新消息到达
 */
public interface IYWP2PPushListener {
	void onPushMessage(IYWContact contact, List<YWMessage> messages);
}
