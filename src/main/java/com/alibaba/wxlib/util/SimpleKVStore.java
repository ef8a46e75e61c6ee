/*
 * Static typed getters and setters over the private "wxlib_kv_store" preferences file. Getters
 * take a Context, but setters use SysUtil.sApp, so SysUtil.setApplication must run before any
 * setter.
 */
package com.alibaba.wxlib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的键值存储(SharedPreferences)
 */
public class SimpleKVStore {
	private static final String NAME = "wxlib_kv_store";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static int getIntPrefs(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void setIntPrefs(String key, int value) {
		// apply updates memory at once and writes to disk in the background.
		prefs(SysUtil.sApp).edit().putInt(key, value).apply();
	}

	public static long getLongPrefs(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public static void setLongPrefs(String key, long value) {
		prefs(SysUtil.sApp).edit().putLong(key, value).apply();
	}

	public static String getStringPrefs(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void setStringPrefs(String key, String value) {
		prefs(SysUtil.sApp).edit().putString(key, value).apply();
	}
}
