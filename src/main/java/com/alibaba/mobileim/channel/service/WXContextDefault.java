/*
 * Holds one account's login state: the fixed account string, an id that starts equal to it, the
 * token, app id, and the channel listener and push handler. getServerTime estimates the current
 * server time from a server time and a local clock reading that must both be set at login.
 */
package com.alibaba.mobileim.channel.service;

/**
 * 一个账号的登录上下文
 */
public class WXContextDefault implements IEgoAccount {
	private final String mAccount;
	private String mId;
	private String mLoginToken;
	private String mAuthUrl;
	private long mServerTime;
	private long mClientLocalTime;
	public int mAppId;
	IChannelListener mChannelListener;
	public InetPush.IPushHandler mPushHandler;

	WXContextDefault(String account) {
		mAccount = account;
		// Until setId is called, getId returns the account string.
		mId = account;
	}

	@Override
	public String getAccount() {
		return mAccount;
	}

	@Override
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getLoginToken() {
		return mLoginToken;
	}

	public void setLoginToken(String loginToken) {
		mLoginToken = loginToken;
	}

	public void setAuthUrl(String authUrl) {
		mAuthUrl = authUrl;
	}

	public void setServerTime(long serverTime) {
		mServerTime = serverTime;
	}

	/**
	 * Must be a SystemClock.elapsedRealtime reading in milliseconds taken together with the server
	 * time.
	 */
	public void setClientLocalTime(long clientLocalTime) {
		mClientLocalTime = clientLocalTime;
	}

	/**
	 * 登录时的服务器时间(秒)加上本地流逝的时间
	 */
	public long getServerTime() {
		// Example: server time 1000 s recorded at elapsedRealtime 5000 ms; at 12500 ms this gives
		// 1000 + 7500/1000 = 1007, integer division dropping the partial second. elapsedRealtime
		// is unaffected by wall-clock changes.
		return mServerTime + (android.os.SystemClock.elapsedRealtime() - mClientLocalTime) / 1000;
	}

}
