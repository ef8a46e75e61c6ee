/*
 * Sets tags for an app key through TCMPushIO and returns its string result. tags is passed on as
 * one unsplit string.
 */
package com.alibaba.tcms.action;

import android.content.Context;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;

import java.util.Map;

public class TagAction extends Action {
    public TagAction(Context context) {
        super(context);
    }

    @Override
    protected TCMResult<?> execute(Map<String, String> params) {
        return new TCMResult<String>(0, TCMPushIO.getInstance().setTags(params.get("appKey"), params.get("tags")));
    }
}
