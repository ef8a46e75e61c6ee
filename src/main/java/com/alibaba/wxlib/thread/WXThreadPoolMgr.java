/*
 * Shared executors built on daemon threads. A cached pool runs independent tasks. A single-thread
 * executor runs serial tasks one after another in submission order.
 */
package com.alibaba.wxlib.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class WXThreadPoolMgr {
	private static final ThreadFactory FACTORY = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "WXThreadPool");
			// Daemon threads do not keep the process's JVM from exiting.
			t.setDaemon(true);
			return t;
		}
	};
	private static final WXThreadPoolMgr sInstance = new WXThreadPoolMgr();
	private final ExecutorService mPool = Executors.newCachedThreadPool(FACTORY);
	private final ExecutorService mSerial = Executors.newSingleThreadExecutor(FACTORY);

	public static WXThreadPoolMgr getInstance() {
		return sInstance;
	}

	/**
	 * Defaults to the unordered cached pool.
	 */
	public void doAsyncRun(Runnable runnable) {
		doAsyncRun(runnable, false);
	}

	/**
	 * serial为true时按提交顺序在一个线程上执行
	 */
	public void doAsyncRun(Runnable runnable, boolean serial) {
		(serial ? mSerial : mPool).execute(runnable);
	}
}
