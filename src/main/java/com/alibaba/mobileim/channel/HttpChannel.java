/*
 * Blocking HTTP helper shared through one singleton. initStatic records the version and app id
 * sent in a header and resolves the base domain for the environment from default preferences, and
 * the URL getters append a path to that domain. All public request methods go through request,
 * which returns the body bytes or null on any failure. asyncGetRequest runs request on a pool
 * thread and reports to a callback.
 */
package com.alibaba.mobileim.channel;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.SysUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * http接口; 每个环境的服务器地址取自默认配置 "config_http_domain_" + 环境名(如 config_http_domain_online)
 */
public class HttpChannel {
	private static final String TAG = "HttpChannel";
	private static final HttpChannel sInstance = new HttpChannel();
	private static String sImVersion;
	private static int sAppId;
	/**
	 * Empty until initDomain finds a configured domain, so before then the URL getters return bare
	 * paths.
	 */
	private static String sDomain = "";
	/**
	 * Defaults to wifi, which selects the shorter timeout in request.
	 */
	private WXType.WXCommuType mCommuType = WXType.WXCommuType.wifi;

	public static HttpChannel getInstance() {
		return sInstance;
	}

	public static void initStatic(String imVersion, WXType.WXEnvType envType, int appId) {
		sImVersion = imVersion;
		sAppId = appId;
		initDomain(envType);
	}

	public static void initDomain(WXType.WXEnvType envType) {
		sDomain = IMPrefsTools.getDefaultPreferences(SysUtil.sApp).getString("config_http_domain_" + envType.name(), "");
		WxLog.i(TAG, "domain:" + sDomain);
	}

	public static String getDomain() {
		return sDomain;
	}

	public static String getHotpatchUrl() {
		return sDomain + "hotpatch?";
	}

	public static String getConversationNetworkSplitDomain() {
		return sDomain + "split?";
	}

	public void setCommuType(WXType.WXCommuType commuType) {
		mCommuType = commuType;
	}

	public byte[] syncGetRequest(String url, Map<String, String> params) {
		return request(url, params, null);
	}

	public void asyncGetRequest(final String url, final Map<String, String> params, final IWxCallback callback) {
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
			@Override
			public void run() {
				byte[] data = request(url, params, null);
				// Both outcomes are reported on the pool thread, and a failure of any kind becomes
				// code -1 with the URL in the text.
				if (data != null) {
					callback.onSuccess(data);
				} else {
					callback.onError(-1, "request fail:" + url);
				}
			}
		});
	}

	/**
	 * 上传用
	 */
	public byte[] syncPostRequest(String url, byte[] body) {
		return request(url, null, body);
	}

	private byte[] request(String url, Map<String, String> params, byte[] body) {
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder(url);
			// The first parameter is joined with ? if the URL has none yet, and every later one
			// with &. Values are URL-encoded but keys are not. Example: degrade with {a: x y}
			// gives degrade?a=x+y.
			if (params != null) {
				for (Map.Entry<String, String> p : params.entrySet()) {
					sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(p.getKey()).append('=')
							.append(URLEncoder.encode(p.getValue(), "UTF-8"));
				}
			}
			conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
			// 移动网络超时放宽
			int timeout = mCommuType == WXType.WXCommuType.wifi ? 10000 : 20000;
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// The header value is the version, a slash and the app id; with app id 8 it ends in
			// /8.
			conn.setRequestProperty("im-version", sImVersion + "/" + sAppId);
			// A body switches the request to POST; without one it stays a GET.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
			}
			// Any status other than 200 counts as failure, including other 2xx codes.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				WxLog.w(TAG, "http code:" + conn.getResponseCode() + " url:" + url);
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					bos.write(buf, 0, n);
				}
			}
			return bos.toByteArray();
		} catch (Exception e) {
			WxLog.w(TAG, "request fail:" + url, e);
			return null;
		} finally {
			// Runs on success, on non-200 and on exceptions alike, so every opened connection is
			// disconnected.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
