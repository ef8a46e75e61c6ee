package com.alibaba.mobileim.lib.presenter.conversation;

/**
 * 会话草稿；time为毫秒
 */
public class ConversationDraft {
	private String content;
	private long time;

	public ConversationDraft(String content, long time) {
		this.content = content;
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}

	/** 按时间比较，没有草稿的一方时间算0 */
	public int compareTo(ConversationDraft other) {
		long otherTime = other == null ? 0 : other.time;
		return time > otherTime ? 1 : (time == otherTime ? 0 : -1);
	}
}
