/*
 * Maps one conversations row to an object and back. The Cursor constructor reads each column by
 * name, and getContentValues writes the same columns for insert or update. userIds is stored as
 * one comma-joined string, a draft as text plus time, and the pin as 0 or 1. The latest author
 * name and message are held in memory only and are never written.
 */
package com.alibaba.mobileim.lib.model.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.conversation.ConversationDraft;

/**
 * conversations表的一行；messageTime为秒，setTopTime、草稿时间为毫秒
 */
public class ConversationModel {
	private String conversationId;
	private YWConversationType conversationType;
	/**
	 * Ids must not contain commas, since storage joins them with commas and reading splits on
	 * them.
	 */
	private String[] userIds;
	private String content;
	private long messageTime;
	private int unreadCount;
	private boolean top;
	private long setTopTime;
	private ConversationDraft draft;
	private String latestAuthorId;
	private String latestAuthorName;
	private YWMessage latestMessage;

	public ConversationModel(String conversationId, YWConversationType type) {
		this.conversationId = conversationId;
		this.conversationType = type;
	}

	public ConversationModel(Cursor cursor, Account account) {
		// An unknown stored type gives a null type, which isSupportConversation reports as
		// unsupported.
		this(cursor.getString(cursor.getColumnIndex("conversationId")),
				YWConversationType.valueOf(cursor.getInt(cursor.getColumnIndex("conversationType"))));
		String ids = cursor.getString(cursor.getColumnIndex("userIds"));
		if (!TextUtils.isEmpty(ids)) {
			// Example: "a,b" becomes {"a", "b"}; an empty or null column leaves userIds null.
			userIds = ids.split(",");
		}
		content = cursor.getString(cursor.getColumnIndex("content"));
		messageTime = cursor.getLong(cursor.getColumnIndex("messageTime"));
		unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
		// Any stored value other than 1 reads as not pinned.
		top = cursor.getInt(cursor.getColumnIndex("top")) == 1;
		setTopTime = cursor.getLong(cursor.getColumnIndex("setTopTime"));
		String draftText = cursor.getString(cursor.getColumnIndex("draft"));
		// An empty draft column means no draft, so draft stays null; getContentValues writes an
		// empty string when there is none, closing the round trip.
		if (!TextUtils.isEmpty(draftText)) {
			draft = new ConversationDraft(draftText, cursor.getLong(cursor.getColumnIndex("draft_time")));
		}
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("conversationId", conversationId);
		// conversationType must not be null here or getValue throws, so call isSupportConversation
		// first.
		values.put("conversationType", conversationType.getValue());
		// Null userIds is stored as SQL NULL and reads back as null.
		values.put("userIds", userIds == null ? null : TextUtils.join(",", userIds));
		values.put("content", content);
		values.put("messageTime", messageTime);
		values.put("unreadCount", unreadCount);
		values.put("top", top ? 1 : 0);
		values.put("setTopTime", setTopTime);
		// No draft is written as empty text and time 0, which the Cursor constructor turns back
		// into a null draft.
		values.put("draft", draft == null ? "" : draft.getContent());
		values.put("draft_time", draft == null ? 0 : draft.getTime());
		return values;
	}

	public boolean isSupportConversation() {
		// Needs both a recognised type and a non-empty id.
		return conversationType != null && !TextUtils.isEmpty(conversationId);
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public YWConversationType getConversationType() {
		return conversationType;
	}

	public void setConversationType(YWConversationType conversationType) {
		this.conversationType = conversationType;
	}

	/** 会话的联系人lid（商家会话为各子账号） */
	public String[] getUserIds() {
		return userIds;
	}

	public void setUserIds(String[] userIds) {
		this.userIds = userIds;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Backed by messageTime, which setMessageTime sets.
	 */
	public long getLatestTime() {
		return messageTime;
	}

	public void setMessageTime(long messageTime) {
		this.messageTime = messageTime;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnReadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public boolean isTop() {
		return top;
	}

	/**
	 * Flag and time are set together and written as the top and setTopTime columns.
	 */
	public void setTop(boolean top, long setTopTime) {
		this.top = top;
		this.setTopTime = setTopTime;
	}

	public long getSetTopTime() {
		return setTopTime;
	}

	public ConversationDraft getConversationDraft() {
		return draft;
	}

	public void setConversationDraft(ConversationDraft draft) {
		this.draft = draft;
	}

	public String getLatestAuthorId() {
		return latestAuthorId;
	}

	public void setLatestAuthorId(String latestAuthorId) {
		this.latestAuthorId = latestAuthorId;
	}

	public void setLatestAuthorName(String latestAuthorName) {
		this.latestAuthorName = latestAuthorName;
	}

	public YWMessage getLatestMessage() {
		return latestMessage;
	}

	public void setLastestMessage(YWMessage latestMessage) {
		this.latestMessage = latestMessage;
	}

	/** 单聊、商家会话为对方短id，其他为会话id */
	public String getConversationName() {
		// Example: a P2P id with a known site prefix loses its first 8 characters; an id without
		// one comes back unchanged.
		if (conversationType == YWConversationType.P2P || conversationType == YWConversationType.SHOP) {
			return AccountUtils.getShortUserID(conversationId);
		}
		return conversationId;
	}
}
