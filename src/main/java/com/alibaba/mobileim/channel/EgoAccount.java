/*
 * Binds one account's WXContextDefault to the InetIOInterface it talks through. Every operation
 * delegates to that io, passing either the context or its account key.
 */
package com.alibaba.mobileim.channel;

import com.alibaba.mobileim.channel.service.InetIOInterface;
import com.alibaba.mobileim.channel.service.InetPush;
import com.alibaba.mobileim.channel.service.WXContextDefault;

/**
 * 一个IM账号, 由IMChannel.createEgoAccount得到
 */
public class EgoAccount {
	private final InetIOInterface mIo;
	private final WXContextDefault mCtx;

	/**
	 * Package-private: instances come from WXServiceProxy.getEgoAccount.
	 */
	EgoAccount(InetIOInterface io, WXContextDefault ctx) {
		mIo = io;
		mCtx = ctx;
	}

	/**
	 * 带前缀的账号, 即账号的key
	 */
	public String getID() {
		return mCtx.getAccount();
	}

	public void login(LoginParam param) {
		mIo.login(mCtx, param);
	}

	public void logout() {
		// Logs out only this context's account under its own app id; false is passed as the
		// allAccount flag.
		mIo.logout(mCtx, mCtx.mAppId, false);
	}

	public int getLoginState() {
		return mIo.getLoginState(getID());
	}

	public String getLoginToken() {
		return mCtx.getLoginToken();
	}

	public long getServerTime() {
		return mCtx.getServerTime();
	}

	public void setPushHandler(InetPush.IPushHandler handler) {
		mCtx.mPushHandler = handler;
	}
}
