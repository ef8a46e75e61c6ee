/*
 * Unregisters the client id for appKey and returns TCMPushIO's boolean result with code 0.
 */
package com.alibaba.tcms.action;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;

import java.util.Map;

public class UnRegClientIdAction extends Action {

    @Override
    protected TCMResult<?> execute(Map<String, String> params) {
        return new TCMResult<Boolean>(0, TCMPushIO.getInstance().unregClientId(params.get("appKey")));
    }
}
