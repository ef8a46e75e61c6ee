/*
 * Implements InetIOInterface by forwarding every call unchanged to the InetIO singleton. login
 * also casts the account to WXContextDefault, so only that IEgoAccount implementation can log in
 * through it.
 */
package com.alibaba.mobileim.channel.service;

import com.alibaba.mobileim.channel.LoginParam;

public class InetIOImpl implements InetIOInterface {
	@Override
	public void login(IEgoAccount ego, LoginParam param) {
		InetIO.getInstance().login((WXContextDefault) ego, param);
	}

	@Override
	public void logout(IEgoAccount ego, int appId, boolean allAccount) {
		InetIO.getInstance().logout(ego, appId, allAccount);
	}

	@Override
	public int getLoginState(String lAccount) {
		return InetIO.getInstance().getLoginState(lAccount);
	}

	@Override
	public void asyncCall(String lAccount, int cmdid, byte[] reqparam, int ts, int appId, int msgCollectionType, int ackFlag,
			IIChannelCallback callback) {
		InetIO.getInstance().asyncCall(lAccount, cmdid, reqparam, ts, appId, msgCollectionType, ackFlag, callback);
	}
}
