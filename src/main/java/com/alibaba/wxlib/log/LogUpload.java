/*
 * Builds and sends diagnostic logs. writeFileOfDumpAndLog appends the output of every registered
 * dump listener, then a snapshot of logcat, to a file. uploadLogFile posts each file in SysUtil's
 * log directory through HttpChannel and deletes every file whose upload got a response.
 */
package com.alibaba.wxlib.log;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.wxlib.util.SysUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;

/**
 * 日志文件的写入与上传
 */
public class LogUpload {
	private static final String TAG = "LogUpload";

	/**
	 * 把DumpCenter的dump和logcat日志写入filePath
	 */
	public static void writeFileOfDumpAndLog(String filePath) {
		try (PrintWriter writer = new PrintWriter(new FileWriter(filePath, true))) {
			// Passes a null descriptor and "IMChannel" as the only argument to every listener.
			DumpCenter.dump(null, writer, new String[] { "IMChannel" });
			try {
				// -d makes logcat print the current buffer and exit, so the read loop ends.
				Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					writer.println(line);
				}
			} catch (IOException e) {
				// A logcat failure is noted in the file, and the dump already written is kept.
				writer.println("no logcat: " + e.getMessage());
			}
		} catch (IOException e) {
			BaseLog.w(TAG, "write " + filePath, e);
		}
	}

	/**
	 * 上传日志目录下的文件, 成功的删除
	 */
	public static void uploadLogFile(String clientId) {
		File[] files = new File(SysUtil.getLogPath()).listFiles();
		// listFiles returns null when the directory cannot be listed.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// A file is deleted only after its upload returns a non-null response; a file that
			// fails stays for the next call.
			if (file.isFile() && uploadFile(file, clientId)) {
				file.delete();
			}
		}
	}

	public static boolean uploadFile(File file, String clientId) {
		// The whole file is read into memory for a single POST body.
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			in.read(data);
			// String.valueOf turns a null clientId into "null"; both query values are URL-encoded
			// as UTF-8.
			String url = HttpChannel.getDomain() + "uploadLog?clientId=" + URLEncoder.encode(String.valueOf(clientId), "UTF-8")
					+ "&name=" + URLEncoder.encode(file.getName(), "UTF-8");
			return HttpChannel.getInstance().syncPostRequest(url, data) != null;
		} catch (IOException e) {
			BaseLog.w(TAG, "upload " + file, e);
			return false;
		}
	}
}
