/*
 * Records an app's status in TCMPushIO from the appKey and status parameters and echoes the status
 * back.
 */
package com.alibaba.tcms.action;

import android.content.Context;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;

import java.util.Map;

public class AppStatusAction extends Action {
    public AppStatusAction(Context context) {
        super(context);
    }

    @Override
    protected TCMResult<?> execute(Map<String, String> params) {
        // A missing or non-numeric status throws NumberFormatException before any state changes.
        int status = Integer.parseInt(params.get("status"));
        TCMPushIO.getInstance().setAppStatus(params.get("appKey"), status);
        return new TCMResult<Integer>(0, status);
    }
}
