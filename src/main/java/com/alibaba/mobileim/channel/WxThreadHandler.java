/*
 * Eagerly created singleton that starts one background HandlerThread when the class is first
 * loaded. Its Handler posts to that thread's looper, so tasks posted through it run one at a time
 * in posting order.
 */
package com.alibaba.mobileim.channel;

import android.os.Handler;
import android.os.HandlerThread;

public class WxThreadHandler {
	private static final WxThreadHandler sInstance = new WxThreadHandler();
	private final Handler mHandler;

	private WxThreadHandler() {
		HandlerThread thread = new HandlerThread("WxThreadHandler");
		thread.start();
		mHandler = new Handler(thread.getLooper());
	}

	public static WxThreadHandler getInstance() {
		return sInstance;
	}

	public Handler getHandler() {
		return mHandler;
	}
}
