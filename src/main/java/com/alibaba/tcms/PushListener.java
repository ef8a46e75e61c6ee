/*
 * Callbacks for the push service's enabled state, custom push content and client-id updates.
 */
package com.alibaba.tcms;

import android.content.Context;

public interface PushListener {
    void onServiceStatus(boolean enable);

    void onCustomPushData(Context context, String content);

    void onClientIdUpdate(String clientId);
}
