/*
 * Turns debug mode on only when debug is "1", setting both the push log level and TCMPushIO's
 * debug flag. It is allowed before login.
 */
package com.alibaba.tcms.action;

import android.util.Log;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.utils.PushLog;

import java.util.Map;

public class SetDebugAction extends Action {
    @Override
    public boolean checkLogin() {
        return false;
    }

    @Override
    protected TCMResult<?> execute(Map<String, String> params) {
        boolean debug = "1".equals(params.get("debug"));
        // Any other value, or no value, passes 255 instead of Log.DEBUG.
        PushLog.initLogLevel(debug ? Log.DEBUG : 255);
        TCMPushIO.getInstance().setDebug(debug);
        return new TCMResult<Boolean>(0, debug);
    }
}
