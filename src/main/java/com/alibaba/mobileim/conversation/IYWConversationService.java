/*
 * Declares the conversation API for one account. It covers push listeners for all, one-to-one and
 * tribe messages; listing, lookup, creation, deletion, pinning and read marking of conversations;
 * and unread totals. It also covers at-message queries, message forwarding and draft saving. Calls
 * that finish later report through IWxCallback, and changes are announced to the conversation and
 * unread listeners registered here.
 */
package com.alibaba.mobileim.conversation;

import android.content.Context;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;

import java.util.List;

public interface IYWConversationService {
	/**
	 * General, one-to-one and tribe push listeners each have their own add and remove pair.
	 */
	void addPushListener(IYWPushListener listener);

	void removePushListener(IYWPushListener listener);

	void addP2PPushListener(IYWP2PPushListener listener);

	void removeP2PPushListener(IYWP2PPushListener listener);

	void addTribePushListener(IYWTribePushListener listener);

	void removeTribePushListener(IYWTribePushListener listener);

	List<YWConversation> getConversationList();

	void deleteConversation(YWConversation conversation);

	void deleteAllConversation();

	int getAllUnreadCount();

	void addConversationListener(IYWConversationListener listener);

	void removeConversationListener(IYWConversationListener listener);

	/**
	 * getConversation is overloaded by target user id, customer-service contact and tribe id; the
	 * lookups below differ in which key they take.
	 */
	YWConversation getConversation(String targetUserId);

	void setTopConversation(YWConversation conversation);

	void removeTopConversation(YWConversation conversation);

	void markAllReaded();

	void markReaded(YWConversation conversation);

	YWConversation getConversation(EServiceContact setting);

	YWConversationCreater getConversationCreater();

	/**
	 * Deprecated; getConversationByConversationId takes the same kind of string id.
	 */
	@Deprecated
	YWConversation getConversationById(String conversationId);

	YWConversation getCustomConversation(String conversationId);

	YWConversation getConversation(long tribeId);

	YWConversation getTribeConversation(long tribeId);

	YWConversation getConversationByUserId(String userId);

	YWConversation getConversationByUserId(String userId, String targetAppKey);

	YWConversation getConversationByConversationId(String conversationId);

	boolean updateOrCreateCustomConversation(YWCustomConversationUpdateModel customConversation);

	void syncRecentConversations(IWxCallback callback);

	void addTotalUnreadChangeListener(IYWConversationUnreadChangeListener listener);

	void removeTotalUnreadChangeListener(IYWConversationUnreadChangeListener listener);

	/**
	 * count bounds how many conversations are asked for; needSync and isManual are flags passed
	 * through, and the outcome arrives on result.
	 */
	void getRecentConversations(int count, boolean needSync, boolean isManual, IWxCallback result);

	void checkHasUnreadAtMsgs(Context context, YWConversation conversation, IWxCallback callback);

	void getAtMsgList(Context context, List<YWConversation> conversations, int count, IWxCallback callback);

	boolean updateOrCreateCustomViewConversation(YWCustomConversationUpdateModel customConversationModel);

	YWConversation getCustomConversationByConversationId(String conversationId);

	YWConversation getCustomViewConversationByConversationId(String conversationId);

	/**
	 * The lifecycle listener can replace an outgoing message or cancel it by returning null before
	 * it is sent.
	 */
	void setMessageLifeCycleListener(IYWMessageLifeCycleListener listener);

	/**
	 * This listener returns true to let a message to a blacklisted contact be sent anyway.
	 */
	void setSendMessageToContactInBlackListListener(IYWSendMessageToContactInBlackListListener listener);

	/**
	 * Forwarding targets a contact, a tribe id or a customer-service contact;
	 * YWMessageChannel.cloneMessage can build a copy carrying only subtype and content.
	 */
	void forwardMsgToContact(IYWContact contact, YWMessage message, IWxCallback callback);

	void forwardMsgToTribe(long tribeId, YWMessage message, IWxCallback callback);

	void forwardMsgToEService(EServiceContact setting, YWMessage message, IWxCallback callback);

	void saveConversationDrafts();

	void updateConversationPositionInCvsList(YWConversation conversation);
}
