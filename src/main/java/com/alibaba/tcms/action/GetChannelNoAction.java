/*
 * Returns the private channel number, fetching a new one only when refresh is exactly "1". It is
 * allowed before login.
 */
package com.alibaba.tcms.action;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;

import java.util.Map;

public class GetChannelNoAction extends Action {
    @Override
    public boolean checkLogin() {
        return false;
    }

    @Override
    protected TCMResult<?> execute(Map<String, String> params) {
        return new TCMResult<String>(0, TCMPushIO.getInstance().getPrivateChannelNo("1".equals(params.get("refresh"))));
    }
}
