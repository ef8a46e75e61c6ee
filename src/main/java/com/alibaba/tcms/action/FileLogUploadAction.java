/*
 * Writes a dump-and-log file under the log path, uploads logs under the app's client id, and
 * returns the file path.
 */
package com.alibaba.tcms.action;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.wxlib.log.LogUpload;
import com.alibaba.wxlib.util.SysUtil;

import java.util.Map;

public class FileLogUploadAction extends Action {

    @Override
    protected TCMResult<?> execute(Map<String, String> params) {
        String clientId = TCMPushIO.getInstance().getClientId(mContext, params.get("appKey"));
        // The millisecond suffix gives each dump its own file, and the file is written before the
        // upload starts.
        String file = SysUtil.getLogPath() + "tcms_" + System.currentTimeMillis() + ".txt";
        LogUpload.writeFileOfDumpAndLog(file);
        LogUpload.uploadLogFile(clientId);
        return new TCMResult<String>(0, file);
    }
}
