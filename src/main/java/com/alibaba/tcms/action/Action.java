/*
 * The base class for TCMSService commands. parser turns a query string into a map, and process,
 * which expects that map, runs execute. process then sends the TCMResult as JSON under "data", the
 * key ServiceChooseHelper.call reads.
 */
package com.alibaba.tcms.action;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.alibaba.tcms.TCMResult;

import java.util.HashMap;
import java.util.Map;

/**
 * TCMSService的一条命令: 解析参数, 执行, 通过ResultReceiver应答
 */
public abstract class Action {
    protected Context mContext;

    /**
     * The no-argument form leaves mContext null until setContext is called, which actions that
     * read mContext depend on.
     */
    public Action() {
    }

    public Action(Context context) {
        mContext = context;
    }

    /**
     * @return 是否要求xpush已登录
     */
    public boolean checkLogin() {
        // Commands that need no login override this to return false, as the channel number, debug
        // and environment actions do.
        return true;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Example: "a=1&b=x=y&c&=z" gives {a:"1", b:"x=y"}. Pairs with no '=' or an empty key are
     * skipped, values are not decoded, and a repeated key keeps its last value.
     */
    public Object parser(String query) {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(query)) {
            for (String pair : query.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    params.put(pair.substring(0, index), pair.substring(index + 1));
                }
            }
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    public void process(Object object, ResultReceiver receiver) {
        Bundle bundle = new Bundle();
        bundle.putString("data", execute((Map<String, String>) object).toString());
        // The result code is always 0; success or failure travels inside the JSON code.
        receiver.send(0, bundle);
    }

    protected abstract TCMResult<?> execute(Map<String, String> params);
}
