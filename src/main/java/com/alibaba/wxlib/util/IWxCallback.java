/*
 * Asynchronous result callback; success values arrive as varargs.
 */
package com.alibaba.wxlib.util;

/**
 * 异步结果回调
 */
public interface IWxCallback {
    void onSuccess(Object... result);
}
