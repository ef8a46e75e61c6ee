/*
 * Receives the login lifecycle for a LoginParam: in progress, success or failure, reconnect
 * success, per-user data updates and logout.
 */
package com.alibaba.mobileim.channel.service;

public interface IChannelListener {
	void doLogining();

	void loginSuccess(String lAccount, String uid, String[] loginsrvs, String p3, String p4, String p5, String nickName,
			String p7, long successTime);

	void loginFail(String lAccount, int code, String errstr, String newestVer, String newverUrl);

	void reconnLoginSuccess();

	void onUpdateData(String lAccount, String userId, String key, String value);

	void logout();
}
