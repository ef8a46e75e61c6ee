/*
 * Helpers over the app's default SharedPreferences. setBooleanPrefs uses apply, so memory is
 * updated at once and the value reaches disk asynchronously.
 */
package com.alibaba.wxlib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class IMPrefsTools {
	public static SharedPreferences getDefaultPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setBooleanPrefs(Context context, String key, boolean value) {
		getDefaultPreferences(context).edit().putBoolean(key, value).apply();
	}
}
