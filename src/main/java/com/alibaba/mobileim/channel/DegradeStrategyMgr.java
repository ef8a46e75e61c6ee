/*
 * Keeps server-driven degrade switches and a per-user crash counter in SimpleKVStore. init fetches
 * the strategy on a pool thread and stores it, and notifies the registered listener only when an
 * enable flag changes. The getters read the stored flags, with 1 as the default. onCrash counts
 * crashes of the user set through setCurrentUserId, and canLoginImmediately weighs that count
 * against the stored limit inside a ten-minute window.
 */
package com.alibaba.mobileim.channel;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IDegradeStrategyChangeNotify;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.SimpleKVStore;
import com.alibaba.wxlib.util.SysUtil;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * 降级策略: 服务器下发 {"sdkEnable":1,"wxEnable":1,"crashLimit":3}, 存在本地; 当前用户短时间内崩溃过多则不立即登录
 */
public class DegradeStrategyMgr {
	private static final String TAG = "DegradeStrategyMgr";
	private static final String SDK_ENABLE = "degrade_sdk_enable";
	private static final String WX_ENABLE = "degrade_wx_enable";
	private static final String CRASH_LIMIT = "degrade_crash_limit";
	/**
	 * 10 * 60 * 1000 ms, which is ten minutes; crashes further apart than this restart the count.
	 */
	private static final long CRASH_WINDOW = 10 * 60 * 1000L;
	private static final DegradeStrategyMgr sInstance = new DegradeStrategyMgr();
	private IDegradeStrategyChangeNotify mNotify;
	private String mCurrentUserId;

	public static DegradeStrategyMgr getInstance() {
		return sInstance;
	}

	public void init(final int appId, final WXType.WXEnvType envType) {
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
			@Override
			public void run() {
				byte[] data = HttpChannel.getInstance().syncGetRequest(HttpChannel.getDomain() + "degrade?appId=" + appId
						+ "&env=" + envType.getValue() + "&version=" + IMChannel.getIMVersion(), null);
				// A failed request yields null and leaves every stored value as it was.
				if (data == null) {
					return;
				}
				try {
					JSONObject o = new JSONObject(new String(data, "UTF-8"));
					// Missing fields fall back to 1, 1 and 3. The crash limit is stored on every
					// successful fetch, but the flags only when one of them differs.
					int sdk = o.optInt("sdkEnable", 1);
					int wx = o.optInt("wxEnable", 1);
					SimpleKVStore.setIntPrefs(CRASH_LIMIT, o.optInt("crashLimit", 3));
					// Compared against the stored values, which default to 1. Example: if the
					// server sends sdkEnable 0 while nothing is stored yet, both flags are written
					// and the listener gets (0, 1) on this pool thread.
					if (sdk != getSDKEnableStatus() || wx != getWangXinApkEnableStatus()) {
						SimpleKVStore.setIntPrefs(SDK_ENABLE, sdk);
						SimpleKVStore.setIntPrefs(WX_ENABLE, wx);
						if (mNotify != null) {
							mNotify.onDegradeStrategyChange(sdk, wx);
						}
					}
				} catch (Exception e) {
					WxLog.w(TAG, "bad strategy", e);
				}
			}
		});
	}

	public int getSDKEnableStatus() {
		return SimpleKVStore.getIntPrefs(SysUtil.sApp, SDK_ENABLE, 1);
	}

	public int getWangXinApkEnableStatus() {
		return SimpleKVStore.getIntPrefs(SysUtil.sApp, WX_ENABLE, 1);
	}

	public void setDegradeChangeNotify(IDegradeStrategyChangeNotify notify) {
		mNotify = notify;
	}

	public void setCurrentUserId(String userId) {
		mCurrentUserId = userId;
	}

	/**
	 * True while fewer crashes than the limit are recorded, or while the last one is over ten
	 * minutes old. Example with limit 3: count 3 with the last crash 5 minutes ago gives false,
	 * while the same count 11 minutes ago gives true.
	 */
	public boolean canLoginImmediately(String userId) {
		int count = SimpleKVStore.getIntPrefs(SysUtil.sApp, "degrade_crash_count_" + userId, 0);
		long last = SimpleKVStore.getLongPrefs(SysUtil.sApp, "degrade_crash_time_" + userId, 0);
		return count < SimpleKVStore.getIntPrefs(SysUtil.sApp, CRASH_LIMIT, 3)
				|| System.currentTimeMillis() - last > CRASH_WINDOW;
	}

	public void onCrash(String[] crashInfo) {
		// Without a current user nothing is recorded.
		if (mCurrentUserId == null) {
			return;
		}
		WxLog.w(TAG, "crash of " + mCurrentUserId + ":" + Arrays.toString(crashInfo));
		long now = System.currentTimeMillis();
		String countKey = "degrade_crash_count_" + mCurrentUserId;
		String timeKey = "degrade_crash_time_" + mCurrentUserId;
		int count = SimpleKVStore.getIntPrefs(SysUtil.sApp, countKey, 0);
		// A user with no record has time 0, so this test resets the count and the first crash
		// stores 1. A crash within ten minutes of the last one adds to the count instead.
		if (now - SimpleKVStore.getLongPrefs(SysUtil.sApp, timeKey, 0) > CRASH_WINDOW) {
			count = 0;
		}
		SimpleKVStore.setIntPrefs(countKey, count + 1);
		SimpleKVStore.setLongPrefs(timeKey, now);
	}
}
