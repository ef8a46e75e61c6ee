/*
 * An immutable pair of app key and package name, which SDKHelper builds from each registry entry.
 */
package com.alibaba.tcms.client;

/**
 * 一个注册到TCMS的应用
 */
public class ClientRegInfo {
    public final String appKey;
    public final String appName;

    public ClientRegInfo(String appKey, String appName) {
        this.appKey = appKey;
        this.appName = appName;
    }
}
