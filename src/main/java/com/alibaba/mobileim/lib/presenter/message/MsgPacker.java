/*
 * Converts a channel IMsg into a Message, copying id, author, sub type, content and time.
 */
package com.alibaba.mobileim.lib.presenter.message;

import android.content.Context;

import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.lib.model.message.Message;

/**
 * 把通道收到的IMsg转成本账号的Message
 */
public class MsgPacker {
	public MsgPacker(Context context, String selfId) {
	}

	/**
	 * conversationId为null时：别人发来的单聊消息归到发送者的会话
	 */
	public Message unpackMessage(IMsg msg, String conversationId) {
		// A message with no author is dropped, because the author is needed both in the record and
		// as the fallback conversation id.
		if (msg == null || msg.getAuthorId() == null) {
			return null;
		}
		if (conversationId == null) {
			// Example: a message from "u2" with a null conversationId is filed under conversation
			// "u2".
			conversationId = msg.getAuthorId();
		}
		return new Message(msg.getMsgId(), msg.getAuthorId(), conversationId, msg.getSubType(), msg.getContent(), msg.getTime());
	}
}
