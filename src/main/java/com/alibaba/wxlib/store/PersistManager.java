/*
 * Singleton that reads and writes strings in the private "wxlib_persist" SharedPreferences file; a
 * missing key reads as an empty string.
 */
package com.alibaba.wxlib.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 持久化的键值
 */
public class PersistManager {
    private static final PersistManager sInstance = new PersistManager();

    public static PersistManager getInstance() {
        return sInstance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("wxlib_persist", Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public void putString(Context context, String key, String value) {
        // commit writes synchronously, so the caller blocks until the value is stored.
        prefs(context).edit().putString(key, value).commit();
    }
}
