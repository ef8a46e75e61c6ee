/*
 * TCMS environments, whose ordinals SwitchEnvAction receives as the env parameter.
 */
package com.alibaba.tcms.env;

/**
 * 与YWEnvType同序
 */
public enum TcmsEnvType {
    ONLINE, DAILY, PRE, SANDBOX, TEST
}
