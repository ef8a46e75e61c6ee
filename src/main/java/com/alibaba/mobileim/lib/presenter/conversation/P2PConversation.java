package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.Context;

import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.presenter.account.Account;

public class P2PConversation extends Conversation {
	public P2PConversation(Account account, IConversation.IConversationListListener listListener, ConversationModel model, Context context) {
		super(account, listListener, model, context);
	}
}
