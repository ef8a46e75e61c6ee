/*
 * Delegates to CallJNI.init, logs the package name with the outcome, and returns whether the
 * native library is loaded.
 */
package com.alibaba.wxlib.jnilib;

import android.content.Context;

import com.alibaba.wxlib.log.BaseLog;

/**
 * 确保native库已加载
 */
public class SoInstallMgrSdk {
	public static boolean init(Context context) {
		boolean loaded = CallJNI.init();
		BaseLog.i("SoInstallMgrSdk", context.getPackageName() + " so loaded:" + loaded);
		return loaded;
	}
}
