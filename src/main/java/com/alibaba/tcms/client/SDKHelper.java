/*
 * Keeps the registry of packages that use TCMS in a shared preferences file, keyed by package name
 * with the app key as value. regClient and unRegClient write it, while getSdkMap and getAppName
 * build a fresh view on every call.
 */
package com.alibaba.tcms.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册到TCMS的应用(包名 -> appKey), 存在preferences里; 应用进程写, TCMSService进程读
 */
public class SDKHelper {
    private static final SDKHelper sInstance = new SDKHelper();

    public static SDKHelper getInstance() {
        return sInstance;
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_MULTI_PROCESS makes each getSharedPreferences call reload the file, so one process
        // sees another's writes.
        return context.getSharedPreferences("tcms_sdk_map", Context.MODE_MULTI_PROCESS);
    }

    public static void regClient(Context context, String appKey, String appName) {
        // commit writes synchronously, so the entry is saved before the caller goes on.
        // Registering the same package again overwrites its app key.
        prefs(context).edit().putString(appName, appKey).commit();
    }

    public static Map<String, ClientRegInfo> getSdkMap(Context context) {
        Map<String, ClientRegInfo> map = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            map.put(entry.getKey(), new ClientRegInfo((String) entry.getValue(), entry.getKey()));
        }
        return map;
    }

    /**
     * @return 注册了appKey的包名, 没有时为""
     */
    public static String getAppName(Context context, String appKey) {
        for (ClientRegInfo info : getSdkMap(context).values()) {
            // The first match wins; if two packages share an appKey, which one is returned follows
            // HashMap iteration order.
            if (info.appKey.equals(appKey)) {
                return info.appName;
            }
        }
        return "";
    }

    public static void unRegClient(Context context, String appName) {
        prefs(context).edit().remove(appName).commit();
    }

    /**
     * 应用改用私有通道, 不再通过公共通道注册
     */
    public static void unRegPublicClient(Context context, String appName) {
        unRegClient(context, appName);
    }
}
