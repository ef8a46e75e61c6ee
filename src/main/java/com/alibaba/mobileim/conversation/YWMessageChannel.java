/*
 * Builds a forwardable copy carrying only subtype and content; id, author, conversation and time
 * stay zero or null until Message.setSendInfo fills them.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.lib.model.message.Message;

public class YWMessageChannel {
	/** 转发用：子类型和内容相同的新消息，发送时再定id、发送者和时间 */
	public static YWMessage cloneMessage(YWMessage message) {
		return new Message(message.getSubType(), message.getContent());
	}
}
