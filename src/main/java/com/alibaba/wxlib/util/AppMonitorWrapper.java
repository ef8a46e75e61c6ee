/*
 * Forwards stat, alarm and counter records to AppMonitor only when its class can be loaded at run
 * time, so callers can report metrics whether or not that library is present. Every public method
 * first calls checkInit, which probes for the class once and caches the answer in two static
 * flags, and when the probe fails each call does nothing. The WithNetStatus variants add a
 * dimension value saying whether the network is available and pass it through the matching
 * dimension overload.
 */
package com.alibaba.wxlib.util;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

public class AppMonitorWrapper {
    /**
     * Result of the class probe; every public method reads it, and it only means something once
     * isInited is true.
     */
    private static boolean sAppMonitorEnable = false;
    private static boolean isInited = false;
    /**
     * Probes at most once per process: the first caller loads the class by name, sets the flag,
     * and marks init done whether or not the load worked, so a missing library is never probed
     * again. Throwable is caught so a linkage error also counts as absent, and synchronized keeps
     * two first callers from probing at the same time.
     */
    private static synchronized void checkInit() {
        if(!isInited) {
            try {
                Class.forName("com.alibaba.mtl.appmonitor.AppMonitor");
                sAppMonitorEnable = true;
            } catch (Throwable e) {
                sAppMonitorEnable = false;
            }
            isInited = true;
        }
    }

    public static void statCommit(String module, String monitorPoint, DimensionValueSet dimensionValues, MeasureValueSet measureValues) {
        checkInit();

        if(sAppMonitorEnable) {
            AppMonitor.Stat.commit(module, monitorPoint, dimensionValues, measureValues);
        }
    }

    public static void statCommit(String module, String monitorPoint, String[] dimensionNames,
                                  String[] dimensionValues, String[] measureNames, String[] measureValues) {
        checkInit();

        if(sAppMonitorEnable) {
            AppMonitor.Stat.commit(module, monitorPoint, dimensionNames, dimensionValues, measureNames, measureValues);
        }
    }

    public static void alarmCommitSuccess(String module, String monitorPoint) {
        checkInit();

        if(sAppMonitorEnable) {
            AppMonitor.Alarm.commitSuccess(module, monitorPoint);
        }
    }

    public static void alarmCommitSuccess(String module, String monitorPoint, String dimensionValue) {
        checkInit();

        if(sAppMonitorEnable) {
            AppMonitor.Alarm.commitSuccess(module, monitorPoint, dimensionValue);
        }
    }

    public static void alarmCommitSuccessWithNetStatus(String module, String monitorPoint) {
        checkInit();

        if(sAppMonitorEnable) {
            // 增加是否有网络的判断
            boolean net = SysUtil.checkNetAvailable();
            // The dimension value is the literal for network present or absent, so the success
            // alarm is split by connectivity.
            AppMonitor.Alarm.commitSuccess(module, monitorPoint, net ? "有网络" : "无网络");
        }
    }

    public static void alarmCommitFail(String module, String monitorPoint, String errorCode, String errorMsg) {
        checkInit();

        if(sAppMonitorEnable) {
            AppMonitor.Alarm.commitFail(module, monitorPoint, errorCode, errorMsg);
        }
    }

    public static void alarmCommitFail(String module, String monitorPoint, String dimensionValue, String errorCode, String errorMsg) {
        checkInit();

        if(sAppMonitorEnable) {
            AppMonitor.Alarm.commitFail(module, monitorPoint, dimensionValue, errorCode, errorMsg);
        }
    }

    public static void alarmCommitFailWithNetStatus(String module, String monitorPoint, String errorCode, String errorMsg) {
        // 增加是否有网络的判断
        boolean net = SysUtil.checkNetAvailable();
        // With the network up this becomes alarmCommitFail(module, monitorPoint, "有网络", errorCode,
        // errorMsg), and the five-argument overload does the init and flag check.
        alarmCommitFail(module, monitorPoint, net ? "有网络" : "无网络", errorCode, errorMsg);
    }

    public static void counterCommit(String module, String monitorPoint, double counterValue) {
        checkInit();

        if(sAppMonitorEnable) {
            AppMonitor.Counter.commit(module, monitorPoint, counterValue);
        }
    }

    public static void counterCommit(String module, String monitorPoint, String dimensionValue, double counterValue) {
        checkInit();

        if(sAppMonitorEnable) {
            AppMonitor.Counter.commit(module, monitorPoint, dimensionValue, counterValue);
        }
    }

    public static void counterCommitWithNetStatus(String module, String monitorPoint, double counterValue) {
        // 增加是否有网络的判断
        boolean net = SysUtil.checkNetAvailable();
        counterCommit(module, monitorPoint, net ? "有网络" : "无网络", counterValue);
    }
}
