/*
 * Declares how conversations are made: one-to-one by user id or contact, tribe by id,
 * customer-service by contact, and custom by id and type.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.contact.IYWContact;

public interface YWConversationCreater {
	YWConversation createConversationIfNotExist(String targetUserId);

	YWConversation createConversationIfNotExist(IYWContact targetContact);

	YWConversation createTribeConversation(long tribeId);

	YWConversation createConversation(EServiceContact setting);

	YWConversation createCustomConversation(String id, YWConversationType type);
}
