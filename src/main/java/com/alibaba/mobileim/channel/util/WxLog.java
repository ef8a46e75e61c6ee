/*
 * Wraps android.util.Log behind one global minimum level and uploads diagnostics on a background
 * thread. uploadCrashInfo builds a report from crash details kept in key-value preferences, the
 * dump file and device info, posts it over HTTP, and clears those preferences only on a non-null
 * response. uploadIMLog writes dump and logs into a file under the log path, uploads it and
 * reports the outcome to the callback.
 */
package com.alibaba.mobileim.channel.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.wxlib.log.LogUpload;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.SimpleKVStore;
import com.alibaba.wxlib.util.SysUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WxLog {
	/**
	 * The default VERBOSE lets every level through.
	 */
	private static int sLevel = Log.VERBOSE;

	/**
	 * 只输出优先级不低于level的日志, 255 关闭
	 */
	public static void initLogLevel(int level) {
		// Compared with Android priorities VERBOSE 2 through ERROR 6: level WARN (5) keeps w and e
		// and drops v, d and i; anything above 6 silences every method here.
		sLevel = level;
	}

	public static void v(String tag, String msg) {
		if (sLevel <= Log.VERBOSE) Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (sLevel <= Log.DEBUG) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (sLevel <= Log.INFO) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (sLevel <= Log.WARN) Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		if (sLevel <= Log.WARN) Log.w(tag, msg, t);
	}

	public static void e(String tag, String msg) {
		if (sLevel <= Log.ERROR) Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		if (sLevel <= Log.ERROR) Log.e(tag, msg, t);
	}

	public static String getExtraLogInfo() {
		return "appId:" + IMChannel.getAppId() + " version:" + IMChannel.getIMVersion() + " model:" + Build.MODEL
				+ " sdk:" + Build.VERSION.SDK_INT + " process:" + SysUtil.getCurProcessName(SysUtil.sApp);
	}

	/**
	 * 上传native崩溃记录(InetIO.reportException写入), 成功后清除
	 */
	public static void uploadCrashInfo(final Context context, final int appId) {
		final String dumpName = SimpleKVStore.getStringPrefs(context, "crash_dump_name", "");
		// With no stored dump name there is nothing to report, so no thread is started.
		if (TextUtils.isEmpty(dumpName)) {
			return;
		}
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				// Missing time or signal preferences read as 0.
				sb.append("time:").append(SimpleKVStore.getLongPrefs(context, "NativeCrashTime", 0)).append("\nsignal:")
						.append(SimpleKVStore.getLongPrefs(context, "signalvalue", 0)).append("\ndump:").append(dumpName)
						.append("\n").append(getExtraLogInfo()).append("\n");
				File dump = new File(dumpName);
				// If the stored path no longer names a file, the report is still sent without the
				// dump contents.
				if (dump.isFile()) {
					try (FileInputStream in = new FileInputStream(dump)) {
						byte[] buf = new byte[(int) dump.length()];
						in.read(buf);
						sb.append(new String(buf, "UTF-8"));
					} catch (IOException e) {
						w("WxLog", "read dump", e);
					}
				}
				// appId goes into the query string; a null response counts as failure and keeps
				// the preferences, so a later call sends the report again.
				if (HttpChannel.getInstance().syncPostRequest(HttpChannel.getDomain() + "crash?appId=" + appId,
						sb.toString().getBytes()) != null) {
					// Clearing all three keys makes the next uploadCrashInfo return early until a
					// new crash is recorded.
					SimpleKVStore.setStringPrefs("crash_dump_name", "");
					SimpleKVStore.setLongPrefs("NativeCrashTime", 0);
					SimpleKVStore.setLongPrefs("signalvalue", 0);
				}
			}
		});
	}

	/**
	 * 把dump和日志写入fileName并上传
	 */
	public static void uploadIMLog(final String fileName, final IWxCallback callback) {
		// The callback is invoked on the worker thread, not the caller's, and must not be null.
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
			@Override
			public void run() {
				// fileName is appended directly to the log path with ".txt" added; on success the
				// callback receives that name with its extension.
				File file = new File(SysUtil.getLogPath() + fileName + ".txt");
				LogUpload.writeFileOfDumpAndLog(file.getAbsolutePath());
				if (LogUpload.uploadFile(file, IMChannel.sClientId)) {
					callback.onSuccess(file.getName());
				} else {
					// -1 with a fixed message is the only failure code reported.
					callback.onError(-1, "upload fail");
				}
			}
		});
	}
}
