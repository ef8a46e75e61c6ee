/*
 * Wraps a caller's IWxCallback so presenter code can report success, progress and errors without
 * null checks. Every method forwards its arguments unchanged, and a null callback turns all three
 * into no-ops.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.lib.presenter.account.Account;

/**
 * 把结果转给调用方的回调（可为null）
 */
public class PresenterResultCallBack implements IWxCallback {
	private IWxCallback mCallback;

	public PresenterResultCallBack(IWxCallback callback, Account account) {
		mCallback = callback;
	}

	@Override
	public void onSuccess(Object... result) {
		if (mCallback != null) {
			mCallback.onSuccess(result);
		}
	}

	@Override
	public void onProgress(int progress) {
		if (mCallback != null) {
			mCallback.onProgress(progress);
		}
	}

	@Override
	public void onError(int code, String info) {
		if (mCallback != null) {
			mCallback.onError(code, info);
		}
	}
}
