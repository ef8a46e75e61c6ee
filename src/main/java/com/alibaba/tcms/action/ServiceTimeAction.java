/*
 * Returns TCMPushIO's service time as a Long with code 0 and reads no parameters.
 */
package com.alibaba.tcms.action;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;

import java.util.Map;

public class ServiceTimeAction extends Action {

    @Override
    protected TCMResult<?> execute(Map<String, String> params) {
        return new TCMResult<Long>(0, TCMPushIO.getInstance().getServiceTime());
    }
}
