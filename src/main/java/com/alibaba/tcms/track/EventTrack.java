/*
 * Appends each tracked event as one pipe-separated line to tcms_track.txt in the app's files
 * directory and echoes the same line to the debug log. The shorter overload fills in type 19999.
 * Each line ends with the current network type from SdkBaseInfoHelper.
 */
package com.alibaba.tcms.track;

import android.content.Context;

import com.alibaba.tcms.utils.PushLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * 埋点: 服务器拿不到, 每条事件记在本地文件里
 */
public class EventTrack {
    private static final String TAG = "EventTrack";
    private static final int DEFAULT_TYPE = 19999;
    private final File mFile;

    EventTrack(Context context) {
        mFile = new File(context.getFilesDir(), "tcms_track.txt");
    }

    public void commitEvent(String eventId, String page, String arg1, String arg2, String arg3,
                            Properties properties, boolean withReport, String appKey) {
        commitEvent(DEFAULT_TYPE, eventId, page, arg1, arg2, arg3, properties, withReport, appKey);
    }

    /**
     * Synchronized so that concurrent commits append whole lines. Null arguments appear as "null",
     * so commitEvent("crash", null, "main", ...) writes "19999|crash|null|main|...". An
     * IOException is logged and that event is lost.
     */
    public synchronized void commitEvent(int type, String eventId, String page, String arg1, String arg2, String arg3,
                                         Properties properties, boolean withReport, String appKey) {
        String line = type + "|" + eventId + "|" + page + "|" + arg1 + "|" + arg2 + "|" + arg3 + "|" + properties
                + "|" + withReport + "|" + appKey + "|" + SdkBaseInfoHelper.getInstance().getNetwork() + "\n";
        PushLog.d(TAG, line);
        try (FileWriter writer = new FileWriter(mFile, true)) {
            writer.write(line);
        } catch (IOException e) {
            PushLog.e(TAG, e);
        }
    }
}
