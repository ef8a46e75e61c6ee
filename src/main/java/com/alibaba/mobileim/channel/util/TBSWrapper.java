/*
 * Records a statistics event only as a debug log line, with no other effect.
 */
package com.alibaba.mobileim.channel.util;

/**
 * 统计事件, 只记日志
 */
public class TBSWrapper {
	public static void commitTBSEvent(int eventId, String arg1, String arg2) {
		WxLog.d("TBSWrapper", "event:" + eventId + " " + arg1 + " " + arg2);
	}
}
