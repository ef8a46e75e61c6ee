/*
 * Singleton holding the Application passed to setApplication; each call replaces the earlier
 * value.
 */
package com.alibaba.tcms.util;

import android.app.Application;

public class PhoneState {
    private static final PhoneState sInstance = new PhoneState();
    private Application mApplication;

    public static PhoneState getInstance() {
        return sInstance;
    }

    public void setApplication(Application application) {
        mApplication = application;
    }
}
