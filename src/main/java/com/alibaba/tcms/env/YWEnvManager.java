/*
 * Saves an environment's ordinal under TCMS_ENV in the default preferences. The shared ordering
 * lets that ordinal map onto TcmsEnvType.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.preference.PreferenceManager;

public class YWEnvManager {
    /**
     * TCMSService在debug时按"TCMS_ENV"选环境
     */
    public static void prepare(Context context, YWEnvType type) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("TCMS_ENV", type.ordinal()).commit();
    }
}
