package com.alibaba.mobileim.lib.presenter.conversation;

import com.alibaba.mobileim.channel.util.AccountUtils;

public class ConversationIdFetcher {
	/** 子账号的会话归到主账号 */
	public static String fetchConversationId(String lid) {
		return AccountUtils.getMainAccouintId(lid);
	}
}
