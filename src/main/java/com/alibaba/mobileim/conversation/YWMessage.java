/*
 * A message that also knows the id of the conversation it belongs to.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.message.IMsg;

/**
 * 消息：msgId、发送者、子类型（0文本 1图片 2语音 ...）、内容、时间（秒）
 */
public interface YWMessage extends IMsg {
	String getConversationId();
}
