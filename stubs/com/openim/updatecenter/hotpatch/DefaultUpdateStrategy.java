// Stand-in for the hot-patch updater (not available): check again once the interval has passed since the last check.
package com.openim.updatecenter.hotpatch;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultUpdateStrategy {
	private final SharedPreferences mPrefs;
	private final long mInterval;

	public DefaultUpdateStrategy(Context context, long interval) {
		mPrefs = context.getSharedPreferences("hotpatch", Context.MODE_PRIVATE);
		mInterval = interval;
	}

	boolean shouldCheck() {
		return System.currentTimeMillis() - mPrefs.getLong("last_check", 0) >= mInterval;
	}

	void checked() {
		mPrefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
	}
}
