/*
 * Counts every Stat, Alarm and Counter commit in a static map keyed "kind:module:point" and logs
 * that key with the commit detail under the tag AppMonitor. getCommitCount reads a count back,
 * giving 0 for keys never committed. The string-array Stat.commit pairs names with values by index
 * and parses each measure as a double before forwarding.
 */
package com.alibaba.mtl.appmonitor;

import android.util.Log;

import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the monitoring client (its server can't be had here): it records each
 * Stat, Alarm and Counter commit it is given, counting them per "kind:module:point", and logs it.
 */
public class AppMonitor {
    private static final String TAG = "AppMonitor";
    private static final Map<String, Integer> sCommits = new HashMap<>();

    private static synchronized void record(String kind, String module, String monitorPoint, String detail) {
        String key = kind + ":" + module + ":" + monitorPoint;
        Integer count = sCommits.get(key);
        sCommits.put(key, count == null ? 1 : count + 1);
        Log.d(TAG, key + " " + detail);
    }

    /** How many commits of this kind ("stat", "success", "fail", "counter") a module point got. */
    public static synchronized int getCommitCount(String kind, String module, String monitorPoint) {
        Integer count = sCommits.get(kind + ":" + module + ":" + monitorPoint);
        return count == null ? 0 : count;
    }

    public static class Stat {
        public static void commit(String module, String monitorPoint, DimensionValueSet dimensionValues, MeasureValueSet measureValues) {
            record("stat", module, monitorPoint, dimensionValues + " " + measureValues);
        }

        public static void commit(String module, String monitorPoint, String[] dimensionNames, String[] dimensionValues,
                                  String[] measureNames, String[] measureValues) {
            DimensionValueSet dimensions = DimensionValueSet.create();
            for (int i = 0; dimensionNames != null && i < dimensionNames.length; i++) {
                dimensions.setValue(dimensionNames[i], dimensionValues[i]);
            }
            MeasureValueSet measures = MeasureValueSet.create();
            for (int i = 0; measureNames != null && i < measureNames.length; i++) {
                measures.setValue(measureNames[i], Double.parseDouble(measureValues[i]));
            }
            commit(module, monitorPoint, dimensions, measures);
        }
    }

    public static class Alarm {
        public static void commitSuccess(String module, String monitorPoint) {
            record("success", module, monitorPoint, "");
        }

        public static void commitSuccess(String module, String monitorPoint, String arg) {
            record("success", module, monitorPoint, arg);
        }

        public static void commitFail(String module, String monitorPoint, String errorCode, String errorMsg) {
            record("fail", module, monitorPoint, errorCode + " " + errorMsg);
        }

        public static void commitFail(String module, String monitorPoint, String arg, String errorCode, String errorMsg) {
            record("fail", module, monitorPoint, arg + " " + errorCode + " " + errorMsg);
        }
    }

    public static class Counter {
        public static void commit(String module, String monitorPoint, double value) {
            record("counter", module, monitorPoint, String.valueOf(value));
        }

        public static void commit(String module, String monitorPoint, String arg, double value) {
            record("counter", module, monitorPoint, arg + " " + value);
        }
    }
}
