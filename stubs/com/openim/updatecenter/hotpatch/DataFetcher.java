// Stand-in for the hot-patch updater (not available): how it fetches a URL.
package com.openim.updatecenter.hotpatch;

import java.util.Map;

public interface DataFetcher {
	byte[] fetchData(String url, Map<String, String> params);
}
