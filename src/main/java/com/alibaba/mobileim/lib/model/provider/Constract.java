/*
 * Uris whose last path segment names a table in the per-account database; DataBaseUtils reads only
 * that segment, not the authority.
 */
package com.alibaba.mobileim.lib.model.provider;

import android.net.Uri;

/**
 * 账号数据库里的表；Uri的最后一段是表名
 */
public class Constract {
	public static final String AUTHORITY = "com.alibaba.mobileim";

	public static class Messages {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/messages");
	}

	public static class AtMessageRelated {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/atmessages");
	}

	public static class Contacts {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");
	}
}
