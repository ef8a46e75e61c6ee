/*
 * Channel-level callback that adds progress and error reporting to the wxlib IWxCallback, whose
 * onSuccess(Object...) carries the results.
 */
package com.alibaba.mobileim.channel.event;

public interface IWxCallback extends com.alibaba.wxlib.util.IWxCallback {
	void onProgress(int progress);

	void onError(int code, String info);
}
