/*
 * Declares the per-account channel operations: login, logout by app id (optionally for all
 * accounts), a login-state query and an asynchronous command call answered through a callback.
 */
package com.alibaba.mobileim.channel.service;

import com.alibaba.mobileim.channel.LoginParam;

public interface InetIOInterface {
	void login(IEgoAccount ego, LoginParam param);

	void logout(IEgoAccount ego, int appId, boolean allAccount);

	int getLoginState(String lAccount);

	void asyncCall(String lAccount, int cmdid, byte[] reqparam, int ts, int appId, int msgCollectionType, int ackFlag,
			IIChannelCallback callback);
}
