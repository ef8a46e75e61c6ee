/*
 * Plain contact holding the user id and app key given at construction, plus a prefix that stays
 * null until setPrefix is called.
 */
package com.alibaba.mobileim.contact;

public class YWAppContactImpl implements IYWContact {
	private String userId;
	private String appKey;
	private String prefix;

	public YWAppContactImpl(String userId, String appKey) {
		this.userId = userId;
		this.appKey = appKey;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String getAppKey() {
		return appKey;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
