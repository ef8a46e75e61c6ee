/*
 * Singleton entry point that registers system listeners and builds EgoAccounts bound to a given
 * io.
 */
package com.alibaba.mobileim.channel;

import com.alibaba.mobileim.channel.service.DataNetworkManager;
import com.alibaba.mobileim.channel.service.IWXSysListener;
import com.alibaba.mobileim.channel.service.InetIOInterface;
import com.alibaba.mobileim.channel.service.InetPush;
import com.alibaba.mobileim.channel.service.WXContextManager;

public class WXServiceProxy {
	private static final WXServiceProxy sInstance = new WXServiceProxy();

	public static WXServiceProxy getInstance() {
		return sInstance;
	}

	/**
	 * The listener goes to the network manager only when one is given, and to the InetPush
	 * singleton in every case.
	 */
	public void addWxSysListener(IWXSysListener listener, InetIOInterface inetIO, int appId, DataNetworkManager manager) {
		if (manager != null) {
			manager.addWxSysListener(listener);
		}
		InetPush.getInstance().addWxSysListener(listener);
	}

	/**
	 * Each call wraps whatever context WXContextManager creates for the account key in a new
	 * EgoAccount.
	 */
	public EgoAccount getEgoAccount(InetIOInterface inetIO, String account) {
		return new EgoAccount(inetIO, WXContextManager.getInstance().createWXContext(account));
	}
}
