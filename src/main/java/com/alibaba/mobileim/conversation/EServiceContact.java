/*
 * Mutable pair of user id and group id that addresses a customer-service conversation.
 */
package com.alibaba.mobileim.conversation;

/**
 * 客服：userId 为客服主账号，groupId>0 时按分组分流
 */
public class EServiceContact {
	public String userId;
	public int groupId;

	public EServiceContact(String userId, int groupId) {
		this.userId = userId;
		this.groupId = groupId;
	}
}
