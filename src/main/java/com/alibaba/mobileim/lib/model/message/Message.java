/*
 * Represents one messages row, or an outgoing message being built. The Cursor constructor reads
 * each column by name and getContentValues writes them back, with the read state as 1 or 0. The
 * two-argument constructor leaves id, author, conversation and time unset, so setSendInfo must
 * fill them before the message is sent or stored.
 */
package com.alibaba.mobileim.lib.model.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;

/**
 * messages表的一行；time为秒
 */
public class Message implements YWMessage {
	private long msgId;
	private String authorId;
	private String conversationId;
	private int subType;
	private String content;
	private long time;
	/**
	 * Starts unread; only a hasRead column of 1 or setHasRead changes it.
	 */
	private YWMessageType.ReadState hasRead = YWMessageType.ReadState.unread;

	/**
	 * Id and time stay 0, and author and conversation stay null.
	 */
	public Message(int subType, String content) {
		this.subType = subType;
		this.content = content;
	}

	public Message(long msgId, String authorId, String conversationId, int subType, String content, long time) {
		// Subtype and content are set through the short constructor, so both constructors share
		// one place for them.
		this(subType, content);
		this.msgId = msgId;
		this.authorId = authorId;
		this.conversationId = conversationId;
		this.time = time;
	}

	public Message(Cursor cursor) {
		this(cursor.getLong(cursor.getColumnIndex("messageId")), cursor.getString(cursor.getColumnIndex("sendId")),
				cursor.getString(cursor.getColumnIndex("conversationId")), cursor.getInt(cursor.getColumnIndex("subType")),
				cursor.getString(cursor.getColumnIndex("content")), cursor.getLong(cursor.getColumnIndex("time")));
		// Any value other than 1 leaves the message unread.
		if (cursor.getInt(cursor.getColumnIndex("hasRead")) == 1) {
			hasRead = YWMessageType.ReadState.read;
		}
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// msgId goes to messageId and the author to sendId; together they form the unique key that
		// makes a repeated insert be ignored.
		values.put("messageId", msgId);
		values.put("sendId", authorId);
		values.put("conversationId", conversationId);
		values.put("subType", subType);
		values.put("content", content);
		values.put("time", time);
		values.put("hasRead", hasRead == YWMessageType.ReadState.read ? 1 : 0);
		return values;
	}

	@Override
	public long getMsgId() {
		return msgId;
	}

	@Override
	public String getAuthorId() {
		return authorId;
	}

	@Override
	public String getConversationId() {
		return conversationId;
	}

	@Override
	public int getSubType() {
		return subType;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public long getTime() {
		return time;
	}

	public void setHasRead(YWMessageType.ReadState hasRead) {
		this.hasRead = hasRead;
	}

	/** 发送前由发送者填写 */
	public void setSendInfo(long msgId, String authorId, String conversationId, long time) {
		// All four fields are overwritten together, while subtype and content are kept.
		this.msgId = msgId;
		this.authorId = authorId;
		this.conversationId = conversationId;
		this.time = time;
	}
}
