/*
 * A Conversation subclass that only forwards account, list listener, model and context to the
 * Conversation constructor, leaving all base behaviour unchanged.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.Context;

import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.presenter.account.Account;

public class TribeConversation extends Conversation {
	public TribeConversation(Account account, IConversation.IConversationListListener listListener, ConversationModel model, Context context) {
		super(account, listListener, model, context);
	}
}
