/*
 * Requests an upload token over SocketChannel with CMD_GET_WANTU_TOKEN and caches the reply,
 * decoded as a string, in the static sWantuToken. The call is asynchronous, so the token is only
 * present after onSuccess has run.
 */
package com.alibaba.util;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;

/**
 * 短视频上传的token
 */
public class ShortVideoProtocalProcesser {
	private static final String TAG = "ShortVideoProtocalProcesser";
	public static final int CMD_GET_WANTU_TOKEN = 0x01060001;
	public static volatile String sWantuToken;

	public static void preGetWantuToken(EgoAccount account) {
		byte[] req = ("{\"uid\":\"" + account.getID() + "\",\"biz\":\"upload_token\"}").getBytes();
		SocketChannel.getInstance().asyncCall(account, CMD_GET_WANTU_TOKEN, req, new IWxCallback() {
			@Override
			public void onSuccess(Object... result) {
				// The field is volatile, so other threads see the new token; on error the previous
				// value stays.
				sWantuToken = new String((byte[]) result[0]);
				WxLog.d(TAG, "token:" + sWantuToken);
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onError(int code, String info) {
				// Only the error code is logged; info is not.
				WxLog.w(TAG, "get token fail:" + code);
			}
		});
	}
}
