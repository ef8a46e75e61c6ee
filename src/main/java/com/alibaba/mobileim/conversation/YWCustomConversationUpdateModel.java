/*
 * Mutable holder for a custom conversation's identity and content, passed to the service's
 * update-or-create calls.
 */
package com.alibaba.mobileim.conversation;

public class YWCustomConversationUpdateModel {
	private String identity;
	private String content;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
