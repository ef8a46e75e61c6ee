package com.alibaba.mobileim.lib.presenter.conversation;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.IYWConversationUnreadChangeListener;
import com.alibaba.mobileim.conversation.IYWMessageLifeCycleListener;
import com.alibaba.mobileim.conversation.IYWSendMessageToContactInBlackListListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWCustomConversationUpdateModel;

import java.util.List;

public interface IConversationManager {
	void addConversationListener(IYWPushListener listener);

	void removeConversationListener(IYWPushListener listener);

	void addP2PPushListener(IYWP2PPushListener listener);

	void removeP2PPushListener(IYWP2PPushListener listener);

	void addTribePushListener(IYWTribePushListener listener);

	void removeTribePushListener(IYWTribePushListener listener);

	void addListener(IYWConversationListener listener);

	void removeListener(IYWConversationListener listener);

	void addTotalUnreadChangeListener(IYWConversationUnreadChangeListener listener);

	void removeTotalUnreadChangeListener(IYWConversationUnreadChangeListener listener);

	List<YWConversation> getConversationList();

	YWConversation getConversation(String conversationId);

	YWConversation createTempConversation(String conversationId, int type);

	void removeConversation(YWConversation conversation);

	void removeAllConversation();

	int getTotalUnreadMsgCount();

	void setTop(YWConversation conversation, boolean top, IWxCallback callback);

	void markAllReaded();

	void markAllRead(YWConversation conversation);

	boolean updateCustomConversation(YWCustomConversationUpdateModel model);

	boolean updateCustomViewConversation(YWCustomConversationUpdateModel model);

	void getRecentConversations(int count, boolean needSync, boolean isManual, IWxCallback callback);

	void setMessageLifeCycleListener(IYWMessageLifeCycleListener listener);

	void setSendMessageToContactInBlackListListener(IYWSendMessageToContactInBlackListListener listener);
}
