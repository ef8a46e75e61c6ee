/*
 * Wraps a caller's IWxCallback around a load of @ messages. On success it writes each message and
 * an @ relation row into the current account's database, then hands (conversation, messages) on.
 * Errors pass straight through and progress is dropped.
 */
package com.alibaba.mobileim.callback;

import android.content.ContentValues;
import android.content.Context;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;
import com.alibaba.mobileim.lib.presenter.conversation.YWConversationManagerImpl;

import java.util.List;

/**
 * 把加载到的@消息存入账号数据库（已有的不变），再交给调用方：onSuccess(会话, 消息列表)
 */
public class SyncAtMessageCallback implements IWxCallback {
	private Context mContext;
	private YWConversation mConversation;
	private YWConversationManagerImpl mManager;
	private IWxCallback mCallback;

	public SyncAtMessageCallback(Context context, YWConversation conversation, YWConversationManagerImpl manager, IWxCallback callback) {
		mContext = context;
		mConversation = conversation;
		mManager = manager;
		mCallback = callback;
	}

	@Override
	public void onSuccess(Object... result) {
		// result[0] must be a List of YWMessage whose elements are Message instances, because each
		// one is cast to read its content values.
		List<YWMessage> messages = (List<YWMessage>) result[0];
		// All rows go to the database of the manager's current account, selected by its lid.
		String lid = mManager.getmWxAccount().getLid();
		for (YWMessage message : messages) {
			// Two rows per message: first the message itself, then a link row that ties its id and
			// author to this conversation with direction fixed at 1.
			DataBaseUtils.insertValue(mContext, Constract.Messages.CONTENT_URI, lid, ((Message) message).getContentValues());
			ContentValues values = new ContentValues();
			values.put("msgId", message.getMsgId());
			values.put("senderId", message.getAuthorId());
			values.put("conversationId", mConversation.getConversationId());
			values.put("direction", 1);
			DataBaseUtils.insertValue(mContext, Constract.AtMessageRelated.CONTENT_URI, lid, values);
		}
		// A null wrapped callback still gets the messages stored. An empty list stores nothing but
		// still reports success with that empty list.
		if (mCallback != null) {
			mCallback.onSuccess(mConversation, messages);
		}
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onError(int code, String info) {
		if (mCallback != null) {
			mCallback.onError(code, info);
		}
	}
}
