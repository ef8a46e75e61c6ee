/*
 * Conversation kinds, each with a fixed integer that ConversationModel stores in the
 * conversationType column.
 */
package com.alibaba.mobileim.conversation;

public enum YWConversationType {
	P2P(1), SHOP(2), Tribe(3), Custom(4), HJTribe(5), CustomViewConversation(6);

	private final int value;

	YWConversationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Overloads the enum's valueOf(String) with a linear search; an unknown integer returns null,
	 * which ConversationModel.isSupportConversation then rejects. Example: 3 gives Tribe.
	 */
	public static YWConversationType valueOf(int value) {
		for (YWConversationType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return null;
	}
}
