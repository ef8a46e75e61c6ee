/*
 * Loads the inetio native library at most once per process. A failed load is logged and tried
 * again on the next init call, whose return value tells whether the library is loaded.
 */
package com.alibaba.wxlib.jnilib;

import com.alibaba.wxlib.log.BaseLog;

/**
 * 加载InetIO的native库(libinetio.so), 只加载一次
 */
public class CallJNI {
	private static boolean sLoaded;

	public static synchronized boolean init() {
		if (!sLoaded) {
			try {
				System.loadLibrary("inetio");
				sLoaded = true;
			} catch (Throwable t) {
				BaseLog.w("CallJNI", "loadLibrary inetio", t);
			}
		}
		return sLoaded;
	}
}
