/*
 * Stores one user's incoming messages in the account database and drops repeats first. addMessage
 * builds a key from conversation, author and message id, and inserts only when that key is new.
 */
package com.alibaba.mobileim.lib.presenter.message;

import android.content.Context;

import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 一个会话的消息：存入账号数据库；mCacheMessages记下已见过的消息，重复的推送不再处理
 */
public class MessageList {
	/**
	 * Static and shared by every MessageList in the process, so a message seen under one instance
	 * is rejected by all the others. The synchronized wrapper makes add atomic across threads.
	 */
	public static final Set<String> mCacheMessages = Collections.synchronizedSet(new HashSet<String>());
	private Context mContext;
	private String mUserId;

	public MessageList(Context context, String userId) {
		mContext = context;
		mUserId = userId;
	}

	/**
	 * Example: conversation "c1", author "u2" and msg id 100 give "c1_u2_100".
	 */
	public static String getDistinctKey(String conversationId, Message message) {
		return conversationId + "_" + message.getAuthorId() + "_" + message.getMsgId();
	}

	/** 存入并记下；已见过的返回false */
	public boolean addMessage(Message message) {
		// Set.add returns false for a key already present, which detects a duplicate push without
		// any database read.
		if (!mCacheMessages.add(getDistinctKey(message.getConversationId(), message))) {
			return false;
		}
		DataBaseUtils.insertValue(mContext, Constract.Messages.CONTENT_URI, mUserId, message.getContentValues());
		return true;
	}
}
