// Stand-in for the hot-patch updater (not available). The server answers {"version":N,"patch":"<base64>"}; the patch is
// saved as files/hotpatch/<mainVersion>_<N>.patch and N stored as "im_package_patch_version" in the default preferences.
package com.openim.updatecenter.hotpatch;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class HotPatchPackageManager {
	private static final HotPatchPackageManager sInstance = new HotPatchPackageManager();
	private DataFetcher mFetcher;
	private DefaultUpdateStrategy mStrategy;

	public static HotPatchPackageManager getInstance() {
		return sInstance;
	}

	public void setDataFetcher(DataFetcher fetcher) {
		mFetcher = fetcher;
	}

	public void setUpdateStrategy(DefaultUpdateStrategy strategy) {
		mStrategy = strategy;
	}

	public void startHotPatch(final Context context, final String url, final Map<String, String> params, final String mainVersion) {
		if (mStrategy != null && !mStrategy.shouldCheck()) {
			return;
		}
		new Thread("HotPatch") {
			@Override
			public void run() {
				try {
					byte[] data = mFetcher.fetchData(url, params);
					if (mStrategy != null) {
						mStrategy.checked();
					}
					if (data == null || data.length == 0) {
						return;
					}
					JSONObject o = new JSONObject(new String(data, "UTF-8"));
					int version = o.getInt("version");
					File dir = new File(context.getFilesDir(), "hotpatch");
					dir.mkdirs();
					try (FileOutputStream out = new FileOutputStream(new File(dir, mainVersion + "_" + version + ".patch"))) {
						out.write(Base64.decode(o.getString("patch"), Base64.DEFAULT));
					}
					PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("im_package_patch_version", version).apply();
				} catch (Exception e) {
					Log.w("HotPatch", "patch fail", e);
				}
			}
		}.start();
	}
}
