package com.alibaba.mobileim.lib.presenter.conversation;

public interface IConversation {
	String getConversationId();

	interface IConversationListListener {
		void onSelfAdded(IConversation conversation);

		void onSelfRemoved(IConversation conversation);
	}
}
