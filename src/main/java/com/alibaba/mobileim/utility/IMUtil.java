/*
 * Helpers for conversation display and contact checks. getContent turns a message into a one-line
 * summary, and dealIfNotHasUseridAndAppkeyContact validates a contact and logs when it is
 * incomplete.
 */
package com.alibaba.mobileim.utility;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;

public class IMUtil {
	/**
	 * 会话列表里显示的消息摘要；群里别人的消息前加发送者
	 */
	public static String getContent(YWMessage message, String selfShortId, YWConversationType type) {
		String content;
		// Sub types 1 and 2 get fixed placeholders; every other sub type shows the raw message
		// content.
		switch (message.getSubType()) {
			case 1:
				content = "[图片]";
				break;
			case 2:
				content = "[语音]";
				break;
			default:
				content = message.getContent();
		}
		String author = AccountUtils.getShortUserID(message.getAuthorId());
		// Only Tribe conversations get a prefix, and never on the user's own messages. Author "u2"
		// with content "hi" becomes "u2:hi". The comparison uses the short id, so selfShortId must
		// also be short.
		if (type == YWConversationType.Tribe && !TextUtils.isEmpty(author) && !author.equals(selfShortId)) {
			return author + ":" + content;
		}
		return content;
	}

	/**
	 * 联系人缺少userId或appKey时返回false
	 */
	public static boolean dealIfNotHasUseridAndAppkeyContact(IYWContact contact) {
		// A null contact counts as incomplete, so callers can pass a lookup result straight in.
		if (contact == null || TextUtils.isEmpty(contact.getUserId()) || TextUtils.isEmpty(contact.getAppKey())) {
			WxLog.e("IMUtil", "联系人userId或appKey为空");
			return false;
		}
		return true;
	}
}
