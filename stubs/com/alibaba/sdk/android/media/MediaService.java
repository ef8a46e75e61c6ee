// Stand-in for the media-storage client (not available): keeps its switches and the context given to asyncInit.
package com.alibaba.sdk.android.media;

import android.content.Context;
import android.util.Log;

public class MediaService {
	private static final MediaService sInstance = new MediaService();
	public static boolean sHttpDNS;
	public static boolean sUTInitial = true;
	public static boolean sLog;

	public static MediaService getInstance() {
		return sInstance;
	}

	public static void enableHttpDNS() {
		sHttpDNS = true;
	}

	public static void turnOffMediaUTInitial() {
		sUTInitial = false;
	}

	public static void enableLog() {
		sLog = true;
	}

	public void asyncInit(Context context) {
		Log.i("MediaService", context.getPackageName() + " init httpdns:" + sHttpDNS + " ut:" + sUTInitial + " log:" + sLog);
	}
}
