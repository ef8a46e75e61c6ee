/*
 * A conversation of type SHOP whose id stays fixed while the recipient can be switched.
 * changeTarget stores a target, and getTargetId prefers that target over the base id.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.Context;

import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.presenter.account.Account;

/**
 * 商家会话：会话id为主账号，消息发给当前目标（子账号或客服）；由单聊变来的会话沿用单聊的model，类型仍为SHOP
 */
public class ShopConversation extends Conversation {
	private String mTarget;

	public ShopConversation(Account account, IConversation.IConversationListListener listListener, ConversationModel model, Context context) {
		super(account, listListener, model, context);
	}

	@Override
	public YWConversationType getConversationType() {
		return YWConversationType.SHOP;
	}

	public void changeTarget(String target) {
		mTarget = target;
	}

	@Override
	String getTargetId() {
		// Until changeTarget is called, or after changeTarget(null), this falls back to the base
		// class's id.
		return mTarget != null ? mTarget : super.getTargetId();
	}
}
