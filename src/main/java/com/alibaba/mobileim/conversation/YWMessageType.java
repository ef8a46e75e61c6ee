/*
 * Holds a message's read state, which the messages table stores as 1 for read and 0 for unread.
 */
package com.alibaba.mobileim.conversation;

public class YWMessageType {
	public enum ReadState {
		unread, read
	}
}
