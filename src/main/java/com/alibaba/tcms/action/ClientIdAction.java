/*
 * Returns the client id TCMPushIO holds for the given appKey. It needs setContext first, because
 * mContext is passed on.
 */
package com.alibaba.tcms.action;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;

import java.util.Map;

public class ClientIdAction extends Action {

    @Override
    protected TCMResult<?> execute(Map<String, String> params) {
        return new TCMResult<String>(0, TCMPushIO.getInstance().getClientId(mContext, params.get("appKey")));
    }
}
