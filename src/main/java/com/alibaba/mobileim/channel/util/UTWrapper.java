/*
 * Records a custom statistics event only as a debug log line; realTime is not used and the map
 * prints through its toString.
 */
package com.alibaba.mobileim.channel.util;

import java.util.Map;

/**
 * 自定义统计事件, 只记日志
 */
public class UTWrapper {
	public static void commitCustomUTEvent(String page, int eventId, boolean realTime, String arg1, String arg2, String arg3,
			Map<String, String> args) {
		WxLog.d("UTWrapper", page + " event:" + eventId + " " + arg1 + " " + arg2 + " " + arg3 + " " + args);
	}
}
