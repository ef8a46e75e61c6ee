package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.ContentValues;
import android.content.Context;

import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.IYWMessageLoader;
import com.alibaba.mobileim.conversation.IYWMessageSender;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.model.provider.ConversationsConstract;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.message.MessageList;

import java.util.Set;

/**
 * 会话：数据在ConversationModel里；临时会话（还没有消息）不在列表里，发出第一条消息时通过onSelfAdded加入
 */
public abstract class Conversation implements YWConversation, IConversation {
	protected Set<IYWConversationListener> mConversationListeners;
	protected IConversationListListener mConversationListListener;
	protected ConversationModel mConversationModel;
	protected ConversationManager mListener;
	protected MessageList mMessageList;
	protected MessagePresenter mMessagePresenter;
	protected Account mAccount;
	protected Context mContext;
	private boolean mTemp;
	private EServiceContact mEServiceContact;

	public Conversation(Account account, IConversationListListener listListener, ConversationModel model, Context context) {
		mAccount = account;
		mConversationListListener = listListener;
		mConversationModel = model;
		mContext = context;
		mListener = (ConversationManager) account.getConversationManager();
		mConversationListeners = mListener.getConversationListeners();
		mMessageList = new MessageList(context, account.getLid());
		mMessagePresenter = new MessagePresenter(this);
	}

	@Override
	public String getConversationId() {
		return mConversationModel.getConversationId();
	}

	@Override
	public YWConversationType getConversationType() {
		return mConversationModel.getConversationType();
	}

	@Override
	public boolean isTop() {
		return mConversationModel.isTop();
	}

	@Override
	public long getLatestTime() {
		return mConversationModel.getLatestTime();
	}

	@Override
	public long getLatestTimeInMillisecond() {
		return mConversationModel.getLatestTime() * 1000L;
	}

	@Override
	public String getLatestContent() {
		return mConversationModel.getContent();
	}

	@Override
	public int getUnreadCount() {
		return mConversationModel.getUnreadCount();
	}

	@Override
	public ConversationDraft getConversationDraft() {
		return mConversationModel.getConversationDraft();
	}

	@Override
	public void setConversationDraft(ConversationDraft draft) {
		mConversationModel.setConversationDraft(draft);
	}

	@Override
	public IYWMessageSender getMessageSender() {
		return mMessagePresenter;
	}

	@Override
	public IYWMessageLoader getMessageLoader() {
		return mMessagePresenter;
	}

	public ConversationModel getConversationModel() {
		return mConversationModel;
	}

	public String[] getContactLids() {
		return mConversationModel.getUserIds();
	}

	public void seteServiceContact(EServiceContact eServiceContact) {
		mEServiceContact = eServiceContact;
	}

	boolean isTemp() {
		return mTemp;
	}

	void setTemp(boolean temp) {
		mTemp = temp;
	}

	/** 消息发给谁 */
	String getTargetId() {
		return getConversationId();
	}

	void insertToDB() {
		DataBaseUtils.insertValue(mContext, ConversationsConstract.Conversations.CONTENT_URI, mAccount.getLid(),
				mConversationModel.getContentValues());
	}

	void updateToDB() {
		DataBaseUtils.updateValue(mContext, ConversationsConstract.Conversations.CONTENT_URI, mAccount.getLid(),
				"conversationId=?", new String[] { getConversationId() }, mConversationModel.getContentValues());
	}

	void deleteFromDB() {
		DataBaseUtils.deleteValue(mContext, ConversationsConstract.Conversations.CONTENT_URI, mAccount.getLid(),
				"conversationId=?", new String[] { getConversationId() });
	}

	/** 未读清零，@消息记为已读 */
	void markRead() {
		mConversationModel.setUnReadCount(0);
		updateToDB();
		ContentValues values = new ContentValues();
		values.put("readState", 1);
		DataBaseUtils.updateValue(mContext, Constract.AtMessageRelated.CONTENT_URI, mAccount.getLid(),
				"conversationId=?", new String[] { getConversationId() }, values);
		for (IYWConversationListener listener : mConversationListeners) {
			listener.onItemUpdated();
		}
	}
}
