/*
 * Builds the per-account objects at login. It keeps the EgoAccount and its id, derives a prefix
 * and creates contact and conversation managers for that id. It then loads stored conversations
 * and registers the conversation manager as the account's push handler.
 */
package com.alibaba.mobileim.lib.presenter.account;

import android.content.Context;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.gingko.presenter.tribe.ITribeManager;
import com.alibaba.mobileim.lib.presenter.contact.ContactManager;
import com.alibaba.mobileim.lib.presenter.contact.IContactManager;
import com.alibaba.mobileim.lib.presenter.conversation.ConversationManager;
import com.alibaba.mobileim.lib.presenter.conversation.IConversationManager;
import com.alibaba.mobileim.utility.AccountInfoTools;

/**
 * 已登录账号：lid即EgoAccount的id（也是账号数据库的key），推送的消息交给会话管理
 */
public class Account {
	private EgoAccount mEgoAccount;
	private String mLid;
	private String mPrefix;
	private IContactManager mContactManager;
	private ConversationManager mConversationManager;

	public Account(Context context, EgoAccount egoAccount) {
		mEgoAccount = egoAccount;
		// This id keys both the contact manager and the conversation data.
		mLid = egoAccount.getID();
		mPrefix = AccountInfoTools.getPrefixOfUserId(mLid);
		mContactManager = new ContactManager(context, mLid);
		mConversationManager = new ConversationManager(context, this);
		mConversationManager.loadConversations();
		// Registered only after loadConversations, so pushes arriving from now on reach a manager
		// whose list is already loaded.
		egoAccount.setPushHandler(mConversationManager);
	}

	/**
	 * Returns the EgoAccount passed to the constructor.
	 */
	public EgoAccount getWXContext() {
		return mEgoAccount;
	}

	public String getLid() {
		return mLid;
	}

	public String getPrefix() {
		return mPrefix;
	}

	public IContactManager getContactManager() {
		return mContactManager;
	}

	public IConversationManager getConversationManager() {
		return mConversationManager;
	}

	/** 群管理不在会话层内 */
	public ITribeManager getTribeManager() {
		// Always null, so callers must check the result before use.
		return null;
	}
}
