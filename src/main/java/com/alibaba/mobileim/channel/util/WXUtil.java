/*
 * Reports whether the app is built debuggable by testing FLAG_DEBUGGABLE; a null context counts as
 * not debuggable.
 */
package com.alibaba.mobileim.channel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class WXUtil {
	public static boolean isDebug(Context context) {
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
