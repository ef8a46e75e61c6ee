/*
 * The app-side environment choice, which YWEnvManager saves by its ordinal position.
 */
package com.alibaba.tcms.env;

/**
 * 与TcmsEnvType同序
 */
public enum YWEnvType {
    ONLINE, DAILY, PRE, SANDBOX, TEST
}
