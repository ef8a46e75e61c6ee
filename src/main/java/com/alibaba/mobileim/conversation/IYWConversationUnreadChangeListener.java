/*
 * Callback with no arguments, signalling that the total unread count changed.
 */
package com.alibaba.mobileim.conversation;

public interface IYWConversationUnreadChangeListener {
	void onUnreadChange();
}
