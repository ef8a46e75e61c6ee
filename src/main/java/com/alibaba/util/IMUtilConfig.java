/*
 * Global switches the application may change; both default to enabled.
 */
package com.alibaba.util;

/**
 * 应用可设置的开关
 */
public class IMUtilConfig {
	public static boolean sEnableXPushActiveIM = true;
	public static boolean sEnableHotPatch = true;
}
