/*
 * Read-only view of one message: id, author, content, time and a sub type.
 */
package com.alibaba.mobileim.channel.message;

/**
 * 一条消息; 推送包里每条消息是 {"msgId","authorId","content","time"(秒),"subType"}
 */
public interface IMsg {
	long getMsgId();

	String getAuthorId();

	String getContent();

	long getTime();

	int getSubType();
}
