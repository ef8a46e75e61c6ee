/*
 * Switches the push environment and then stops and restarts push so the new one takes effect. It
 * is allowed before login.
 */
package com.alibaba.tcms.action;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.env.TcmsEnvType;

import java.util.Map;

public class SwitchEnvAction extends Action {
    @Override
    public boolean checkLogin() {
        return false;
    }

    @Override
    protected TCMResult<?> execute(Map<String, String> params) {
        // env is a TcmsEnvType ordinal; for example, 2 gives PRE, and that name is returned.
        TcmsEnvType envType = TcmsEnvType.values()[Integer.parseInt(params.get("env"))];
        EnvManager.getInstance().setEnvType(envType);
        TCMPushIO.getInstance().stopPush();
        TCMPushIO.getInstance().startPush(mContext);
        return new TCMResult<String>(0, envType.name());
    }
}
