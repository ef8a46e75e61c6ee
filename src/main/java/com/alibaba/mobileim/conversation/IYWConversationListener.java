/*
 * Callback with no arguments, signalling that a conversation item changed.
 */
package com.alibaba.mobileim.conversation;

public interface IYWConversationListener {
	void onItemUpdated();
}
