/*
 * Sends request bytes over the long connection through the InetIOInterface that IMChannel holds,
 * adapting its IIChannelCallback replies to IWxCallback. initStatic and the two setters only store
 * statics. Of these, sAppId goes into each call, while the others are only logged.
 */
package com.alibaba.mobileim.channel;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.service.IIChannelCallback;
import com.alibaba.mobileim.channel.service.InetIOInterface;
import com.alibaba.mobileim.channel.util.WxLog;

/**
 * 长连接上的请求
 */
public class SocketChannel {
	private static final String TAG = "SocketChannel";
	private static final SocketChannel sInstance = new SocketChannel();
	private static String sImVersion;
	private static WXType.WXEnvType sEnvType;
	private static byte sDevType;
	private static int sAppId;

	public static SocketChannel getInstance() {
		return sInstance;
	}

	public static void initStatic(String imVersion, WXType.WXEnvType envType, byte devType, int appId) {
		sImVersion = imVersion;
		sEnvType = envType;
		sDevType = devType;
		sAppId = appId;
	}

	public static void initDomain(WXType.WXEnvType envType) {
		sEnvType = envType;
	}

	public static void changeAppIdForIMMsg(int appId) {
		sAppId = appId;
	}

	/**
	 * 发一个请求, 应答数据以 onSuccess(byte[]) 给出, 失败 onError(错误码, "")
	 */
	public void asyncCall(EgoAccount account, int cmdid, byte[] req, final IWxCallback callback) {
		InetIOInterface io = IMChannel.getIInetIO();
		// With no io, the callback fails at once on the caller's thread with -1.
		if (io == null) {
			callback.onError(-1, "no service");
			return;
		}
		WxLog.d(TAG, "asyncCall cmdid:" + cmdid + " env:" + sEnvType + " dev:" + sDevType + " ver:" + sImVersion);
		// The account is identified by its key. The app id is the current static, so
		// changeAppIdForIMMsg affects every later call.
		io.asyncCall(account.getID(), cmdid, req, 10, sAppId, 0, 0, new IIChannelCallback() {
			@Override
			public void ResponseSuccess(int cmdid, byte[] rspData) {
				callback.onSuccess(rspData);
			}

			@Override
			public void ResponseFail(int cmdid, int errcode, byte[] reqData) {
				callback.onError(errcode, "");
			}
		});
	}
}
