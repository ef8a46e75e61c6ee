/*
 * Checks that every AppMonitorWrapper commit reaches AppMonitor exactly once under its kind,
 * module and point, counted by the AppMonitor in stubs. The success variant with net status counts
 * as a second "success" commit. The net-status variants still commit when there is no active
 * network, and the logged counter detail then contains "无网络" between the key and the value.
 */
package com.alibaba.wxlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.mtl.appmonitor.AppMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppMonitorWrapperTest {

    @Test
    public void eachCommitReachesAppMonitorAndNetVariantsAddTheNetworkWord() {
        SysUtil.setApplication(RuntimeEnvironment.getApplication());
        // The measure text "1.5" is parsed to a double before it is committed.
        AppMonitorWrapper.statCommit("m", "stat", new String[]{"d"}, new String[]{"v"}, new String[]{"x"}, new String[]{"1.5"});
        AppMonitorWrapper.alarmCommitSuccess("m", "ok");
        AppMonitorWrapper.alarmCommitSuccessWithNetStatus("m", "ok");
        AppMonitorWrapper.alarmCommitFail("m", "bad", "1", "msg");
        AppMonitorWrapper.counterCommit("m", "count", 2);
        assertEquals(1, AppMonitor.getCommitCount("stat", "m", "stat"));
        // Two, because the plain and net-status success commits share the key "success:m:ok".
        assertEquals(2, AppMonitor.getCommitCount("success", "m", "ok"));
        assertEquals(1, AppMonitor.getCommitCount("fail", "m", "bad"));
        assertEquals(1, AppMonitor.getCommitCount("counter", "m", "count"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, which is the case the net-status variants are checked against.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppMonitorWrapper.alarmCommitFailWithNetStatus("m", "net", "1", "msg");
        AppMonitorWrapper.counterCommitWithNetStatus("m", "net", 1);
        assertEquals(1, AppMonitor.getCommitCount("fail", "m", "net"));
        assertEquals(1, AppMonitor.getCommitCount("counter", "m", "net"));
        // The counter value 1 is logged as "1.0" because it is committed as a double.
        assertTrue(ShadowLog.getLogsForTag("AppMonitor").stream().anyMatch(log -> log.msg.equals("counter:m:net 无网络 1.0")));
    }
}
