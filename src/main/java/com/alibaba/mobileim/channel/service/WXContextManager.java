/*
 * Keeps one WXContextDefault per account string in a shared map; createWXContext returns the
 * existing context or creates and stores a new one.
 */
package com.alibaba.mobileim.channel.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个账号一个WXContextDefault
 */
public class WXContextManager {
	private static final WXContextManager sInstance = new WXContextManager();
	private final Map<String, WXContextDefault> mContexts = new ConcurrentHashMap<String, WXContextDefault>();

	public static WXContextManager getInstance() {
		return sInstance;
	}

	public WXContextDefault getWXContext(String lAccount) {
		// A null account returns null before reaching ConcurrentHashMap, which rejects null keys.
		return lAccount == null ? null : mContexts.get(lAccount);
	}

	/**
	 * synchronized so two callers for the same account cannot both create and store separate
	 * contexts.
	 */
	public synchronized WXContextDefault createWXContext(String lAccount) {
		WXContextDefault ctx = mContexts.get(lAccount);
		if (ctx == null) {
			ctx = new WXContextDefault(lAccount);
			mContexts.put(lAccount, ctx);
		}
		return ctx;
	}
}
